// Stand-in for the portal remote API's session (outside product, not available): a portal user's
// session on the in-memory Portal, serving as its own user, portlet, template, document and search
// manager.
package com.lansadex.remote.prc;

import com.lansadex.remote.prc.search.IFilterClause;
import com.lansadex.remote.prc.search.IPortalSearchRequest;
import com.lansadex.remote.prc.search.ISearchFactory;
import com.lansadex.remote.prc.search.ISearchResponse;
import com.lansadex.remote.prc.search.PortalField;
import com.lansadex.remote.prc.search.SearchException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class RemoteSession implements IRemoteSession, IUserManager, IPortletManager, IPortletTemplateManager, IDocumentManager, ISearchFactory
{
    private final int userId;
    private final String loginToken;
    private final String endpoint;

    RemoteSession(int userId, String loginToken, String endpoint)
    {
        this.userId = userId;
        this.loginToken = loginToken;
        this.endpoint = endpoint;
    }

    public IUserManager getUserManager()
    {
        return this;
    }

    public IPortletManager getPortletManager()
    {
        return this;
    }

    public IPortletTemplateManager getPortletTemplateManager()
    {
        return this;
    }

    public IDocumentManager getDocumentManager()
    {
        return this;
    }

    public ISearchFactory getSearchFactory()
    {
        return this;
    }

    public IObjectManager getObjectManager(ObjectClass objectClass)
    {
        return () -> {
            synchronized (Portal.class)
            {
                return query(new ArrayList<>(Portal.objects.get(objectClass).values()));
            }
        };
    }

    public String getLoginToken()
    {
        return loginToken;
    }

    public String getEndpointURI()
    {
        return endpoint;
    }

    public String getAPIVersion()
    {
        return "1.0";
    }

    public int getCurrentUserID()
    {
        return userId;
    }

    public IPortlet getPortletInstance(int portletId) throws NoSuchObjectException
    {
        synchronized (Portal.class)
        {
            Portal.Entry portlet = Portal.portlets.get(portletId);
            if (portlet == null)
                throw new NoSuchObjectException("No portlet " + portletId);
            return new RemotePortlet(portlet);
        }
    }

    public IPortlet createPortletInstance(int folderId, int templateId) throws NoSuchObjectException
    {
        Portal.Entry template = Portal.object(ObjectClass.PortletTemplate, templateId);
        Portal.Entry portlet = new Portal.Entry(0, template.name, folderId, template.alignment);
        portlet.templateId = templateId;
        return new RemotePortlet(portlet);
    }

    public IPortletTemplate getPortletTemplate(int templateId) throws NoSuchObjectException
    {
        return Portal.object(ObjectClass.PortletTemplate, templateId);
    }

    public IObjectQuery queryContainingFolders(int documentId) throws NoSuchObjectException
    {
        List<Portal.Entry> folders = new ArrayList<>();
        synchronized (Portal.class)
        {
            for (Integer folderId : Portal.document(documentId).folders)
                folders.add(Portal.objects.get(ObjectClass.DocumentFolder).get(folderId));
        }
        return query(folders);
    }

    public IRemoteDocument createRemoteDocument(int[] folderIds, int dataSourceId, String location, boolean approved)
    {
        Portal.Document document = new Portal.Document(dataSourceId, location, approved);
        return new IRemoteDocument()
        {
            public void setOverrideName(String name)
            {
                document.name = name;
            }

            public void setOverrideDescription(String description)
            {
                document.description = description;
            }

            public void setType(String namespace, String identifier)
            {
                document.namespace = namespace;
                document.identifier = identifier;
            }

            public void setLanguage(String language)
            {
                document.language = language;
            }

            public int save() throws NoSuchObjectException, PortalException
            {
                synchronized (Portal.class)
                {
                    for (int folderId : folderIds)
                        Portal.checkEditor(userId, folderId);
                    for (int folderId : folderIds)
                        document.folders.add(folderId);
                    int id = Portal.nextId();
                    Portal.documents.put(id, document);
                    return id;
                }
            }
        };
    }

    public void setRefreshRate(int documentId, TimeInterval rate, boolean noPropertyRefresh) throws NoSuchObjectException
    {
        synchronized (Portal.class)
        {
            Portal.Document document = Portal.document(documentId);
            document.refreshRate = rate;
            document.noPropertyRefresh = noPropertyRefresh;
        }
    }

    public void setBrokenLinkDeletionTime(int documentId, TimeInterval time) throws NoSuchObjectException
    {
        Portal.document(documentId).brokenLinkDeletionTime = time;
    }

    public IDocumentProperties queryDocumentProperties(int documentId) throws NoSuchObjectException
    {
        return new Properties(Portal.document(documentId).properties);
    }

    public void updateDocumentProperties(int documentId, IDocumentProperties properties) throws NoSuchObjectException, PortalException
    {
        synchronized (Portal.class)
        {
            Portal.Document document = Portal.document(documentId);
            checkEditor(document);
            document.properties = ((Properties)properties).values;
        }
    }

    public void addDocuments(int documentId, int[] folderIds) throws NoSuchObjectException, PortalException
    {
        synchronized (Portal.class)
        {
            Portal.Document document = Portal.document(documentId);
            checkEditor(document);
            for (int folderId : folderIds)
                Portal.checkEditor(userId, folderId);
            for (int folderId : folderIds)
                document.folders.add(folderId);
        }
    }

    /** Refuses unless the user may edit one of the folders that hold the document. */
    private void checkEditor(Portal.Document document) throws NoSuchObjectException, PortalException
    {
        PortalException refused = new PortalException("User " + userId + " may not edit a document of no folder");
        for (int folderId : document.folders)
        {
            try
            {
                Portal.checkEditor(userId, folderId);
                return;
            }
            catch (PortalException e)
            {
                refused = e;
            }
        }
        throw refused;
    }

    public IPortalSearchRequest createPortalSearchRequest()
    {
        return new IPortalSearchRequest()
        {
            private ObjectClass[] classes = ObjectClass.values();
            private AndClause query;

            public void setObjectTypesToSearch(ObjectClass[] classes)
            {
                this.classes = classes;
            }

            public void setQuery(IFilterClause query)
            {
                this.query = (AndClause)query;
            }

            public ISearchResponse execute() throws SearchException
            {
                if (query == null)
                    throw new SearchException("The search request has no query");
                List<Portal.Entry> found = new ArrayList<>();
                synchronized (Portal.class)
                {
                    for (ObjectClass objectClass : classes)
                        for (Portal.Entry entry : Portal.objects.get(objectClass).values())
                            if (query.matches(entry))
                                found.add(entry);
                }
                return () -> () -> Collections.enumeration(found);
            }
        };
    }

    public IFilterClause createAndFilterClause()
    {
        return new AndClause();
    }

    private static IObjectQuery query(List<? extends IObjectQueryRow> rows)
    {
        return new IObjectQuery()
        {
            public int getRowCount()
            {
                return rows.size();
            }

            public IObjectQueryRow getRow(int index)
            {
                return rows.get(index);
            }
        };
    }

    /** Statements on the object id that must all hold. */
    private static class AndClause implements IFilterClause
    {
        private final List<Integer> objectIds = new ArrayList<>();

        public void addStatement(PortalField field, Operator operator, int value)
        {
            objectIds.add(value);
        }

        boolean matches(Portal.Entry entry)
        {
            return objectIds.stream().allMatch(id -> id == entry.id);
        }
    }

    private static class Properties implements IDocumentProperties
    {
        final Map<Integer, String> values;

        Properties(Map<Integer, String> values)
        {
            this.values = new HashMap<>(values);
        }

        public String getStringValue(int propertyId)
        {
            return values.getOrDefault(propertyId, "");
        }

        public void setStringValue(int propertyId, String value)
        {
            values.put(propertyId, value);
        }
    }
}
