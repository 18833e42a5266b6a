/*
 * Static helpers that tie a remote service layer to the content store. They check publish rights
 * for the site's current user, turn credentials from a NamedValueMap into a content server Session
 * by logging into the portal over SOAP first, and turn a folder's effective ACL into ACLEntry
 * arrays of users or groups that hold READ. The SOAP endpoint URL is looked up once and cached in
 * a static field. For a non-folder object, the ACL helpers climb through containers until they
 * reach a Folder.
 */
package com.lansadex.content.service.cws;

import com.lansadex.content.ContentException;
import com.lansadex.content.app.Session;
import com.lansadex.content.app.User;
import com.lansadex.content.data.AccountGroup;
import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.DataAccess;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.impl.RdbiAccountUser;
import com.lansadex.content.security.ContentSecurityManager;
import com.lansadex.content.security.Permission;
import com.lansadex.content.security.Role;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.remote.AccessDeniedException;
import com.lansadex.remote.ServiceException;
import com.lansadex.remote.crawler.ACLEntry;
import com.lansadex.remote.prc.IRemoteSession;
import com.lansadex.remote.prc.PortalException;
import com.lansadex.remote.prc.RemoteSessionFactory;
import com.lansadex.remote.util.NamedValueMap;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CWSUtil
{
	/**
	 * Filled lazily by getPortalSOAPEndpoint and kept once set; nothing in this class resets it.
	 */
	static String soapEndpoint;

	/**
	 * obj must also be Folderable, because it is cast to Folderable for the permission checks; a
	 * site with no current user is rejected with ContentException.
	 */
	public static void checkPublishPermission (Site site, Publishable obj) throws ContentException {
		AccountUser cu = site.getCurrentUser();
		if (null != cu) {
			cu.checkPermission((Folderable)obj, Permission.PUBLISH);
			// Folders additionally need the folder publish permission,
			// content items the workflow publish permission.
			if (obj instanceof Folder) {
				cu.checkPermission((Folderable)obj, Permission.PUBLISH_FOLDERS);
			} else if (obj instanceof ContentItem) {
				site.getWorkflowToolbox().checkWorkflowPublishPermission ((ContentItem)obj);
			}
		}
		else {
			throw new ContentException ("No active session.");
		}
	}

	public static Session getContentServerSession( NamedValueMap dataInfo )
    		throws ServiceException, AccessDeniedException
    {

    	// Credentials come from the data source preferences; the same login name is used first for
    	// the portal and then for the content server.
    	String portalLogin = (String) dataInfo
    	.get( CwsConstants.PREF_KEY_USER );

		String password = (String) dataInfo
		.get( CwsConstants.PREF_KEY_PASSWORD );

		String PortalSOAPAPIEndpoint = getPortalSOAPEndpoint();
		try {
			URL PortalSOAPAPIEndpointURL = new URL(PortalSOAPAPIEndpoint);
			// Logging into the portal first yields the numeric user id that User.login needs
			// alongside the login name.
			IRemoteSession session = RemoteSessionFactory.getExplicitLoginContext(PortalSOAPAPIEndpointURL , portalLogin, password);

			int userid = session.getUserManager().getCurrentUserID();

			Session csSession = User.login(userid, portalLogin);

			return csSession;
		} catch (MalformedURLException e) {
			// Portal login failures and content security failures both become
			// AccessDeniedException; other failures are wrapped in ServiceException.
			throw new ServiceException("Malformed SOAP endpoint URL: "+PortalSOAPAPIEndpoint);
		} catch (ContentSecurityException e) {
			String msg = "The user \"" + portalLogin + "\"" +"could not be " + "authenticated. Please, verify 'Content Server " +
			"RemoteData Source' login/password";
			throw new AccessDeniedException(msg);
		} catch (DataException e) {
			e.getLocalizedMessage();
			throw new ServiceException(e);
		} catch (PortalException e) {
			String msg = "The user \"" + portalLogin + "\"" +"could not be "
					+ "authenticated. Please, verify 'Content Server " +
			"RemoteData Source' login/password";
			throw new AccessDeniedException(msg);
		} catch (Exception e) {
			throw new ServiceException(e);
		}

    }

	/**
	 * The first call asks the site's portal toolbox for the URL; if that fails nothing is cached,
	 * so the next call tries again.
	 */
	public static String getPortalSOAPEndpoint() throws ServiceException
	{
        if( soapEndpoint == null ) {
            try {
                soapEndpoint = DataAccess.getSite().getPortalToolbox().getPortalSOAPEndpointURL();
            } catch( Exception de ) {
                throw new ServiceException( "Error querrying portal database for SOAP endpoint URL", de );
            }
        }
        return soapEndpoint;
    }

	public static String nonNull(String s) {
		if( s == null ) {
			return "";
		} else {
			return s;
		}
	}


	/**
	 * Only a Folder's effective ACL is read; user keys whose role includes READ become entries.
	 * When no entry qualifies, the result is null rather than an empty array.
	 */
	public static ACLEntry[] getUsers(Folderable folderable) throws DataException
	{
		ACLEntry[] acls = null;
		if( folderable instanceof Folder ) {
			ArrayList entries = new ArrayList();
			Folder folder = (Folder) folderable;
			Map aclMap = ContentSecurityManager.getEffectiveACL(folder);
			Set keys = aclMap.keySet();
			Iterator it = keys.iterator();
			while( it.hasNext() ) {
				Object key = it.next();
				if( !(key instanceof AccountUser) ) {
					continue;
				}
				// Keys that are AccountUser are cast further to RdbiAccountUser, so the ACL map
				// must hold that implementation.
				RdbiAccountUser user = (RdbiAccountUser) key;
				Role role = (Role) aclMap.get(user);
				if( role.hasPermission(Permission.READ) ) {
					String login = user.getLoginName();
					String domain = getDomainName(login);
					String name = getName(login);
					entries.add(new ACLEntry(domain, name));
				}
			}
			if( entries.size() > 0 ) {
				acls = new ACLEntry[entries.size()];
				for( int i=0; i<entries.size(); i++ ) {
					acls[i] = (ACLEntry) entries.get(i);
				}
				return acls;
			}
		} else {
			// Recurses upward until a container that is a Folder is reached, so items and other
			// objects inherit their folder's readers.
			return getUsers(folderable.getContainer());
		}
		return acls;
	}

	// Logins have the form DOMAIN\name; without a domain part the whole login is the name.
	private static String getName(String login) {
		if( login == null ) {
			return null;
		}
		// Only the first backslash splits, so A\B\c yields name B\c.
		int i = login.indexOf('\\');
		if( i < 0 ) {
			return login;
		}
		return login.substring(i+1);
	}

	/**
	 * Counterpart of getName: returns the text before the first backslash, or _PT_ when the login
	 * has none.
	 */
	private static String getDomainName(String login) {
		if( login == null ) {
			return null;
		}
		int i = login.indexOf('\\');
		if( i < 0 ) {
			return "_PT_";
		}
		return login.substring(0,i);
	}

	/**
	 * Mirrors getUsers but keeps AccountGroup keys and splits the group name with the same
	 * backslash rule to get domain and name.
	 */
	public static ACLEntry[] getGroups(Folderable folderable) throws DataException
	{
		ACLEntry[] acls = null;
		if( folderable instanceof Folder ) {
			ArrayList entries = new ArrayList();
			Folder folder = (Folder) folderable;
			Map aclMap = ContentSecurityManager.getEffectiveACL(folder);
			Set keys = aclMap.keySet();
			Iterator it = keys.iterator();
			while( it.hasNext() ) {
				Object key = it.next();
				if( !(key instanceof AccountGroup) ) {
					continue;
				}
				AccountGroup group = (AccountGroup) key;
				Role role = (Role) aclMap.get(group);
				if( role.hasPermission(Permission.READ) ) {
					String groupname = group.getName();
					String domain = getDomainName(groupname);
					String name = getName(groupname);
					entries.add(new ACLEntry(domain, name));
				}
			}
			if( entries.size() > 0 ) {
				acls = new ACLEntry[entries.size()];
				for( int i=0; i<entries.size(); i++ ) {
					acls[i] = (ACLEntry) entries.get(i);
				}
				return acls;
			}
		} else {
			// Like getUsers, climbs through containers until a Folder supplies the effective ACL.
			return getGroups(folderable.getContainer());
		}
		return acls;
	}
}
