/*
 * Central accessor for the table-type objects used by the rdbms layer, plus tracking of the
 * current user by directory id. The constructor fills a fixed-index array with type objects
 * obtained from a Types registry bound to this instance. Most getters either read a slot of that
 * array or ask the registry again by class, and getUniqueIds alone goes through the static
 * Types.getSingleton instead. setCurrentUser stores only the user's directory id, and getUser
 * re-selects the user from AccountUsers on each call, clearing the id if that lookup fails.
 */
package com.lansadex.content.rdbms.impl;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.DbAccountUser;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.RdbmsAccountGroups;
import com.lansadex.content.rdbms.RdbmsAccountUsers;
import com.lansadex.content.rdbms.RdbmsAccounts;
import com.lansadex.content.rdbms.RdbmsActiveVersions;
import com.lansadex.content.rdbms.RdbmsApi;
import com.lansadex.content.rdbms.RdbmsArchivedVersions;
import com.lansadex.content.rdbms.RdbmsCommPortletConfigs;
import com.lansadex.content.rdbms.RdbmsContentItems;
import com.lansadex.content.rdbms.RdbmsContentTypes;
import com.lansadex.content.rdbms.RdbmsDirectory;
import com.lansadex.content.rdbms.RdbmsEditLocks;
import com.lansadex.content.rdbms.RdbmsEnumerations;
import com.lansadex.content.rdbms.RdbmsFolders;
import com.lansadex.content.rdbms.RdbmsPortal;
import com.lansadex.content.rdbms.RdbmsPortalGroups;
import com.lansadex.content.rdbms.RdbmsPortalUsers;
import com.lansadex.content.rdbms.RdbmsPortletConfigs;
import com.lansadex.content.rdbms.RdbmsScheduleItems;
import com.lansadex.content.rdbms.RdbmsSearchIndexFailures;
import com.lansadex.content.rdbms.RdbmsSecurities;
import com.lansadex.content.rdbms.RdbmsTemplates;
import com.lansadex.content.rdbms.RdbmsType;
import com.lansadex.content.rdbms.RdbmsUniqueIds;
import com.lansadex.content.rdbms.RdbmsVersionEvents;
import com.lansadex.content.rdbms.RdbmsVersions;
import com.lansadex.content.rdbms.RdbmsWorkflowItemTemplates;
import com.lansadex.content.rdbms.RdbmsWorkflowItems;
import com.lansadex.content.rdbms.types.AccountGroups;
import com.lansadex.content.rdbms.types.AccountUsers;
import com.lansadex.content.rdbms.types.Accounts;
import com.lansadex.content.rdbms.types.ActiveVersions;
import com.lansadex.content.rdbms.types.ArchivedVersions;
import com.lansadex.content.rdbms.types.CommPortletConfigs;
import com.lansadex.content.rdbms.types.ContentItems;
import com.lansadex.content.rdbms.types.ContentTypes;
import com.lansadex.content.rdbms.types.Directory;
import com.lansadex.content.rdbms.types.EditLocks;
import com.lansadex.content.rdbms.types.Enumerations;
import com.lansadex.content.rdbms.types.Folders;
import com.lansadex.content.rdbms.types.Portal;
import com.lansadex.content.rdbms.types.PortalGroups;
import com.lansadex.content.rdbms.types.PortalUsers;
import com.lansadex.content.rdbms.types.PortletConfigs;
import com.lansadex.content.rdbms.types.ScheduleItems;
import com.lansadex.content.rdbms.types.SearchIndexFailures;
import com.lansadex.content.rdbms.types.Securities;
import com.lansadex.content.rdbms.types.Templates;
import com.lansadex.content.rdbms.types.Types;
import com.lansadex.content.rdbms.types.UniqueIds;
import com.lansadex.content.rdbms.types.VersionEvents;
import com.lansadex.content.rdbms.types.Versions;
import com.lansadex.content.rdbms.types.WorkflowItemTemplates;
import com.lansadex.content.rdbms.types.WorkflowItems;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RdbmsBase implements RdbmsApi
{
	private static final Log log = LogFactory.getLog(RdbmsBase.class);
	
	/**
	 * Directory id of the current user; -1 means none is set, and getUser then returns null
	 * without a lookup.
	 */
	private int currentUserId = -1;
	/**
	 * Field initializers run before the constructor body, so this registry exists by the time
	 * initialize calls getType(Class).
	 */
	private final Types types = new Types(this);
	/**
	 * Slots indexed by integer type code; initialize fills only 0-6, 8, 13, 19, 20 and 21, so
	 * getType(int) returns null for the other codes and throws ArrayIndexOutOfBoundsException
	 * outside 0-21.
	 */
	private final RdbmsType[] typeClasses = new RdbmsType[22];
	/**
	 * Directory type kept from initialize and used by all three selectDirectoryContent methods.
	 */
	private Directory directory;
	
	public RdbmsBase()
	{
		initialize();
	}
	
	/**
	 * Pairs each integer code with a type class; the typed getters below read these same slots, so
	 * moving a type to another index means changing its getter too.
	 */
	void initialize()
	{
		typeClasses[0] = getType(Folders.class);
		typeClasses[8] = getType(Enumerations.class);
		typeClasses[2] = getType(ContentTypes.class);
		typeClasses[3] = getType(ContentItems.class);
		typeClasses[1] = getType(Templates.class);
		typeClasses[4] = getType(ScheduleItems.class);
		typeClasses[5] = getType(AccountUsers.class);
		typeClasses[6] = getType(AccountGroups.class);
		typeClasses[20] = getType(PortletConfigs.class);
		typeClasses[21] = getType(CommPortletConfigs.class);
		typeClasses[13] = getType(WorkflowItems.class);
		typeClasses[19] = getType(WorkflowItemTemplates.class);
		directory = (Directory)getType(Directory.class);
	}
	
	public RdbmsType getType(Class typeClass)
	{
		return types.getType(typeClass);
	}

	/**
	 * Requires a code that initialize filled; there is no bounds or null check.
	 */
	public RdbmsType getType(int type)
	{
		return typeClasses[type];
	}
	
	/**
	 * Array-backed getters like this share their slot with getType(int), while those such as
	 * getAccounts ask the registry by class on every call.
	 */
	public RdbmsAccountUsers getAccountUsers()
	{
		return (RdbmsAccountUsers)typeClasses[5];
	}

	public RdbmsAccountGroups getAccountGroups()
	{
		return (RdbmsAccountGroups)typeClasses[6];
	}

	public RdbmsAccounts getAccounts()
	{
		return (RdbmsAccounts)getType(Accounts.class);
	}

	public RdbmsEditLocks getEditLocks()
	{
		return (RdbmsEditLocks)getType(EditLocks.class);
	}

	public RdbmsFolders getFolders()
	{
		return (RdbmsFolders)typeClasses[0];
	}

	public RdbmsPortalUsers getPortalUsers()
	{
		return (RdbmsPortalUsers)getType(PortalUsers.class);
	}

	public RdbmsPortalGroups getPortalGroups()
	{
		return (RdbmsPortalGroups)getType(PortalGroups.class);
	}

	public RdbmsPortal getPortal()
	{
		return (RdbmsPortal)getType(Portal.class);
	}

	public RdbmsUniqueIds getUniqueIds()
	{
		// Ignores this instance's registry and uses the static Types singleton lookup instead.
		return (RdbmsUniqueIds)Types.getSingleton(UniqueIds.class);
	}

	public RdbmsWorkflowItems getWorkflowItems()
	{
		return (RdbmsWorkflowItems)typeClasses[13];
	}

	public RdbmsWorkflowItemTemplates getWorkflowItemTemplates()
	{
		return (RdbmsWorkflowItemTemplates)typeClasses[19];
	}

	public RdbmsTemplates getTemplates()
	{
		return (RdbmsTemplates)typeClasses[1];
	}

	public RdbmsContentTypes getContentTypes()
	{
		return (RdbmsContentTypes)typeClasses[2];
	}

	public RdbmsContentItems getContentItems()
	{
		return (RdbmsContentItems)typeClasses[3];
	}

	public RdbmsScheduleItems getScheduleItems()
	{
		return (RdbmsScheduleItems)typeClasses[4];
	}
	
	public RdbmsEnumerations getEnumerations()
	{
		return (RdbmsEnumerations)typeClasses[8];
	}

	public RdbmsPortletConfigs getPortletConfigs()
	{
		return (RdbmsPortletConfigs)typeClasses[20];
	}

	public RdbmsCommPortletConfigs getCommPortletConfigs()
	{
		return (RdbmsCommPortletConfigs)typeClasses[21];
	}

	public RdbmsSearchIndexFailures getSearchIndexFailures()
	{
		return (RdbmsSearchIndexFailures)getType(SearchIndexFailures.class);
	}

	public RdbmsDirectory getDirectory()
	{
		return directory;
	}

	public RdbmsVersions getVersions()
	{
		return (RdbmsVersions)getType(Versions.class);
	}

	public RdbmsActiveVersions getActiveVersions()
	{
		return (RdbmsActiveVersions)getType(ActiveVersions.class);
	}

	public RdbmsArchivedVersions getArchivedVersions()
	{
		return (RdbmsArchivedVersions)getType(ArchivedVersions.class);
	}
	
	public RdbmsVersionEvents getVersionEvents()
	{
		return (RdbmsVersionEvents)getType(VersionEvents.class);
	}
	
	public RdbmsSecurities getSecurities()
	{
		return (RdbmsSecurities)getType(Securities.class);
	}
	
	/**
	 * Sets the current user; passing null clears it.
	 */
	public void setCurrentUser(DbAccountUser currentUser)
	{
		// Null resets to the -1 sentinel used by getUser and getUserId.
		if(currentUser == null)
		{
			currentUserId = -1;
		}
		else
		{
			// Only the directory id is kept, not the object, so getUser and getCurrentUser look
			// the user up again each time.
			currentUserId = currentUser.directoryItem.directoryId;
		}
		
		// The guard skips building the message string when debug logging is off.
		if(log.isDebugEnabled())
		{
			log.debug(new StringBuffer().append("setCurrentUser: currentUserId = ").append(currentUserId).toString());
		}
	}
	
	/**
	 * Gets the current user set previously with a call to
	 * {@link #setCurrentUser setCurrentUser}.
	 */
	public DbAccountUser getCurrentUser()
	{
		// Same as getUser: the user is re-selected by id, not returned as the object passed to
		// setCurrentUser.
		return getUser();
	}

	/**
	 * The name limit and the short-text limit are both fixed at 255.
	 */
	public int getMaxNameLength()
	{
		return 255;
	}

	public int getMaxShortTextLength()
	{
		return 255;
	}

	/**
	 * Delegates to the Directory type kept during initialize.
	 */
	public DbDirectoryContent selectDirectoryContent(int directoryId)
		throws DataException
	{
		return directory.selectDirectoryContent(directoryId);
	}
	
	public DbDirectoryContent selectDirectoryContent(String createdUUID)
		throws DataException
	{
		return directory.selectDirectoryContent(createdUUID);
	}

	public DbDirectoryContent selectDirectoryContentByName(int folderId, int itemType, String itemName)
		throws DataException
	{
		return directory.selectDirectoryContentByName(folderId, itemType, itemName);
	}
	
	/**
	 * Gets the currently selected user based on setCurrentUser().
	 */
	public DbAccountUser getUser()
	{
		// The -1 sentinel returns null without touching AccountUsers.
		if(currentUserId == -1)
			return null;
			
		try
		{
			// Selects from the AccountUsers type in slot 5 by the stored directory id and casts
			// the result to DbAccountUser.
			return (DbAccountUser)getAccountUsers().select(currentUserId);
		}
		catch(DataException x)
		{
			// A failed lookup clears the id: with id 42 set and select throwing DataException,
			// currentUserId becomes -1, so later getUser calls return null at once until
			// setCurrentUser is called again.
			currentUserId = -1;
			if(log.isDebugEnabled())
			{
				log.debug(new StringBuffer().append("getUser: currentUserId = ").append(currentUserId).toString());
			}
			return null;
		}
	}
	
	/**
	 * Gets the id of the current user set with a call to setCurrentUser().
	 */
	public int getUserId()
	{
		// Returns the stored id without checking it; it turns to -1 only through
		// setCurrentUser(null) or a failed getUser lookup.
		return currentUserId;
	}
}
