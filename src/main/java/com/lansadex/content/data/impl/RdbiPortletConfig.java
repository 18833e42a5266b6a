/*
 * Wraps one DbPortletConfig row as a directory object that links a portlet or portlet template to
 * a content item and, optionally, a folder, with a flag for per-community configuration. Accessors
 * read and write that row's fields in place, using -1 in the item and folder ids to mean none.
 * setItem and setFolder require the item to sit somewhere beneath the folder. The db* methods move
 * the row through the portlet config table, and exportDocument/importDocument carry the same links
 * as UUIDs in an XML body.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.PortletConfig;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.rdbms.DbCommPortletConfig;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.DbPortletConfig;
import com.lansadex.content.rdbms.RdbmsPortletConfigs;
import com.lansadex.content.util.portal.CommunityId;
import com.lansadex.content.util.portal.PT_CLASSIDS;
import com.lansadex.content.util.portal.PortalId;
import com.lansadex.content.util.portal.PortletId;
import com.lansadex.content.util.portal.PortletTemplateId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

public class RdbiPortletConfig extends RdbiDirectoryObject implements PortletConfig
{
    protected static final long serialVersionUID = -3331940381717704241L;
    /**
     * The logger's Class comes from rdbiPortletConfigClass, filled through loadClass on first use
     * and reused after that.
     */
    private static final Log log = LogFactory.getLog(RdbiPortletConfig.rdbiPortletConfigClass == null ? (RdbiPortletConfig.rdbiPortletConfigClass = loadClass("com.lansadex.content.data.impl.RdbiPortletConfig")) : RdbiPortletConfig.rdbiPortletConfigClass);

    /**
     * Backing row shared by every accessor and persistence method; dbSelect replaces it with a
     * freshly loaded instance.
     */
    DbPortletConfig dbPortletConfig = null;


    public RdbiPortletConfig(OwningSite owner)
    {
      // A brand-new config gets a fresh row whose id comes from the owner's unique id generator,
      // and hasRep is false.
      this(owner, false, new DbPortletConfig(owner.generateUniqueIdValue()));
    }


    public RdbiPortletConfig(OwningSite owner, boolean hasRep, DbPortletConfig portletConfig)
    {
      super(owner, hasRep);
      dbPortletConfig = portletConfig;
    }


    public DbDirectoryContent getDbDirectoryContent()
    {
        return dbPortletConfig;
    }


    /**
     * The stored class id decides the id type: the gadget class id gives a PortletId, the gadget
     * template class id gives a PortletTemplateId, and any other value throws an unchecked
     * exception, including when called from exportDocument.
     */
    public PortletId getPortletId()
    {
        // portal class id of a portlet
        if(dbPortletConfig.portletClassId == PT_CLASSIDS.PT_GADGET_ID)
        {
            return new PortletId(dbPortletConfig.portletId);
        }

        // portal class id of a portlet template
        if(dbPortletConfig.portletClassId == PT_CLASSIDS.PT_GADGETTEMPLATE_ID)
        {
            return new PortletTemplateId(dbPortletConfig.portletId);
        }

        throw new ContentRuntimeException("Invalid classId " + dbPortletConfig.portletClassId);
    }


    public String getPortletName() throws DataException
    {
        String name = "";
        // An empty stored name counts as unresolved, so the name is fetched from the portal
        // toolbox by portlet id; a null name fails this test and is returned as null.
        if("".equals(dbPortletConfig.portletName))
        {
            try
            {
               name = this.getSite().getPortalToolbox().getGadgetNameByGadgetId(dbPortletConfig.portletId);
            }
            catch(DataNotFoundException e)
            {
            }
            // The result is cached in the row even when the lookup found nothing, so an unknown
            // gadget leaves "" and the lookup runs again on the next call.
            dbPortletConfig.portletName = name;
        }
        return dbPortletConfig.portletName;
    }


    public String getName() throws DataException
    {
          return getPortletName();
    }


    public Publishable getItem() throws DataException
    {
      Publishable item = null;
      try
      {
        // -1 means no item and yields null; an id that no longer resolves also yields null because
        // DataNotFoundException is swallowed.
        if(dbPortletConfig.portletItemId != -1)
        {
          item = (Publishable)getOwner().getDirectoryObject(dbPortletConfig.portletItemId);
        }
      }
      catch(DataNotFoundException e) { }

      return item;
    }


    public void setItem(Publishable item) throws DataException
    {
      if(item == null)
      {
        dbPortletConfig.portletItemId = -1;
      }
      else
      {
        // When a folder is already set, the item must lie under it; the check runs before
        // assignment, so a rejected item leaves the old id in place.
        Folder folder = getFolder();
        if(folder != null)
          checkValidContainer(folder, (Folderable)item);
        // The cast requires the item to be an RdbiDirectoryObject from this implementation.
        dbPortletConfig.portletItemId = ((RdbiDirectoryObject)item).getDbDirectoryId();
      }
    }


    public Folder getFolder() throws DataException
    {
      if(dbPortletConfig.portletFolderId != -1)
      {
        // Unlike getItem, a folder id that does not resolve lets DataNotFoundException reach the
        // caller.
        return (Folder) getOwner().getDirectoryObject(dbPortletConfig.portletFolderId);
      }

      return null;
    }


    public void setFolder(Folder folder) throws DataException
    {
      if(folder == null)
      {
        dbPortletConfig.portletFolderId = -1;
      }
      else
      {
        // The same containment rule seen from the folder side: the current item, if any, must lie
        // within the new folder.
        Publishable item = getItem();
        if(item != null)
          checkValidContainer(folder, (Folderable)item);
        dbPortletConfig.portletFolderId = ((RdbiFolder)folder).getDbDirectoryId();
      }
    }


    public List getCommunityPortletConfig() throws DataException
    {
        // Rows are selected by this config's portlet id, each wrapped with hasRep true; no rows
        // give an empty list.
        Collection commPortletConfigs = getRdbmsApi().getCommPortletConfigs().selectByPortletId(dbPortletConfig.portletId);
        List configs = new ArrayList();
        Iterator it = commPortletConfigs.iterator();
        while(it.hasNext())
        {
          DbCommPortletConfig commPortletConfig = (DbCommPortletConfig)it.next();
          configs.add(new RdbiCommPortletConfig(getOwner(), true, commPortletConfig));
        }

        return configs;
    }


    public List getCommunityPortletConfig(CommunityId community) throws DataException
    {
        // Rows are selected by the community's object id only; this config's portlet id does not
        // enter the query.
        Collection commPortletConfigs = getRdbmsApi().getCommPortletConfigs().selectByCommunityId(community.objectId);
        List configs = new ArrayList();
        Iterator it = commPortletConfigs.iterator();
        while(it.hasNext())
        {
          DbCommPortletConfig commPortletConfig = (DbCommPortletConfig)it.next();
          configs.add(new RdbiCommPortletConfig(getOwner(), true, commPortletConfig));
        }

        return configs;
    }


    public void enableCommunityConfig(boolean enable)
    {
        dbPortletConfig.allowCommunityConfig = enable;
    }


    public boolean isCommunityConfigEnabled()
    {
        return dbPortletConfig.allowCommunityConfig;
    }

//////// RdbiDirectoryObject deal with persistence issues. ////////

    public void dbInsert() throws DataException
    {
        // try to get the current portlet config of the item
        try
        {
            // Before inserting, any config already stored for the same item is looked up; it is
            // deleted only when its portlet id is no longer valid in the portal, and a still-valid
            // one is left in place.
            RdbmsPortletConfigs configs = this.getRdbmsApi().getPortletConfigs();
            DbPortletConfig pc = configs.selectPortletConfigByContentItemId(dbPortletConfig.portletItemId);

            // delete the portlet config if it's no longer a valid portlet.
            if(!this.getRdbmsApi().getPortal().isValidPortletId(pc.portletId))
            {
                configs.delete(pc.directoryItem.directoryId);
            }
        }
        catch (DataNotFoundException e)
        {
            // not problem, we should expect most cases to be like this
        }
        catch (DataException e)
        {
            //this is weird, shouldn't happen at all.
            log.error("Can not delete invalid portlet config for item " + dbPortletConfig.portletItemId, e);
        }

        // Insert the new portlet config.
        getRdbmsApi().getPortletConfigs().insert(dbPortletConfig);
    }


    public void dbSelect() throws DataException
    {
        // Reloads by directory id and replaces the row object, so unsaved changes on the old
        // instance are discarded.
        dbPortletConfig = (DbPortletConfig) getRdbmsApi().getPortletConfigs().select(dbPortletConfig.directoryItem.directoryId);
    }


    public void dbUpdate() throws DataException
    {
        getRdbmsApi().getPortletConfigs().update(dbPortletConfig);
    }


    public void dbDelete() throws DataException
    {
        getRdbmsApi().getPortletConfigs().delete(dbPortletConfig.directoryItem.directoryId);
    }


    //just checking whether the folder contains the item at some level
    private void checkValidContainer(Folder folder, Folderable item) throws DataException
    {
      // A null item always passes; otherwise the walk starts at the item's container, so an item
      // must be strictly under the folder.
      if(item != null)
      {
        Folder container = item.getContainer();

        // Climbs the container chain until a match or the top; with the item in A/B/C and folder A
        // it visits C, B and then A and stops, while with folder D it reaches null and throws.
        for(;container != null; container = container.getContainer())
        {
          if(container.equals(folder))
            break;
        }

        if(container == null)
          throw new DataException("The portlet item must be in the portlet folder!",
              "PackagePortletItemNotInPortletFolder", null);
      }
    }


    public Document exportDocument()
      throws DataException
    {
      // Extends the superclass document with a body holding portletUuid, itemUuid, an optional
      // folderUuid and isAllowCommunity.
      Document document = super.exportDocument();
      Element eObject = document.getRootElement();
      Element eBody = eObject.addElement("body");
      /* populate body */
      addExportElement(eBody, "portletUuid", this.getPortletId().getUUID());

      Publishable item = getItem();
      // An item must be set before export, because getItem returns null when portletItemId is -1.
      addExportElement(eBody, "itemUuid", item.getUUID());
      addExportReference(document, item, true);

      Folder folder = getFolder();

      // The folder part is written only when a folder is linked, which importDocument reads back
      // as -1.
      if(folder != null)
      {
        addExportElement(eBody, "folderUuid", folder.getUUID());
        addExportReference(document, folder, true);
      }

      addExportElement(eBody, "isAllowCommunity", String.valueOf(this.isCommunityConfigEnabled()));

      return document;
    }


    public void importDocument(Document document) throws DataException {
      // finish runs only when the whole import succeeds; close runs in every case through the
      // finally block.
      RdbiDirectoryObject.Importer importer = new RdbiDirectoryObject.Importer(document);
      try {
        Element eObject = document.getRootElement();
        Element eBody = eObject.element("body");
        String portletUuid = importStringElement(eBody, "portletUuid", "");

        // Resolving the UUID fills in both the object id and the class id, which getPortletId
        // later checks.
        PortalId portalId = this.getSite().getPortalToolbox().getPortalId(portletUuid);
        dbPortletConfig.portletId = portalId.objectId;
        dbPortletConfig.portletClassId = portalId.classId;

        String folderUuid = importStringElement(eBody, "folderUuid", "");

        // An absent or empty folderUuid clears the folder link with -1.
        if(folderUuid != null && !folderUuid.equals("")) {
          RdbiFolder folder = (RdbiFolder)getSiteRep().getUniqueObject(folderUuid);
          dbPortletConfig.portletFolderId = folder.getId();
        } else {
          dbPortletConfig.portletFolderId = -1;
        }

        String itemUuid = importStringElement(eBody, "itemUuid", "");
        RdbiDirectoryObject item = (RdbiDirectoryObject)getSiteRep().getUniqueObject(itemUuid);
        // Any config already attached to the target item is deleted before this config takes the
        // item's id.
        PortletConfig itemPortletConfig = item.getPortletConfig();
        if(itemPortletConfig != null) {
          itemPortletConfig.delete();
        }
        dbPortletConfig.portletItemId = item.getId();

        // A missing element keeps the flag's current value.
        dbPortletConfig.allowCommunityConfig = importBooleanElement(eBody, "isAllowCommunity", dbPortletConfig.allowCommunityConfig);
        // The name is the decimal portlet id, so portletId 42 gives "42".
        setName(Integer.toString(dbPortletConfig.portletId));
        importer.finish();
      }finally {
        importer.close();
      }
    }

    static Class rdbiPortletConfigClass;

    /**
     * A ClassNotFoundException is turned into a NoClassDefFoundError carrying the same message.
     */
    static Class loadClass(String className) {
      try {
          return Class.forName(className);
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }


    static Class portletConfigClass;

    /**
     * Factory for this directory type: getInterface reports the PortletConfig interface, caching
     * it in portletConfigClass; createObject makes a new unsaved config with a fresh id; getObject
     * wraps an existing row with hasRep true.
     */
    public static class DirectoryClass extends
            RdbiDirectoryClass {

        public Class getInterface() {
            return portletConfigClass == null ? (RdbiPortletConfig.portletConfigClass = RdbiPortletConfig
                .loadClass("com.lansadex.content.data.PortletConfig")) : portletConfigClass;
        }

        public RdbiDirectoryObject createObject(RdbiSiteRep siteRep) {
            return new RdbiPortletConfig(siteRep);
        }

        public RdbiDirectoryObject getObject(RdbiSiteRep siteRep, DbDirectoryContent directoryContent) {
        	return new RdbiPortletConfig(siteRep, true, (DbPortletConfig) directoryContent);
    	}
    }
}
