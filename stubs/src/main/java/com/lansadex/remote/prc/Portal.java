// Stand-in for the portal host behind the remote API (outside product, not available): the in-
// memory portal that the remote sessions and the portlet requests read and change. It starts with
// the users, groups, document folders, portlet templates and portlets of portal.properties beside
// this class.
package com.lansadex.remote.prc;

import com.lansadex.remote.prc.search.IPortalSearchResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Portal
{
    static class User
    {
        final String name;
        final String password;
        final Set<Integer> groups;

        User(String name, String password, Set<Integer> groups)
        {
            this.name = name;
            this.password = password;
            this.groups = groups;
        }
    }

    /** A folder, portlet template or portlet. */
    static class Entry implements IObjectQueryRow, IPortalSearchResult, IPortletTemplate
    {
        final int id;
        String name;
        String description;
        int folderId;
        int templateId;
        Alignment alignment;
        final Set<Integer> editorGroups = new HashSet<>();

        Entry(int id, String name, int folderId, Alignment alignment)
        {
            this.id = id;
            this.name = name;
            this.folderId = folderId;
            this.alignment = alignment;
        }

        public int getID()
        {
            return id;
        }

        public int getObjectID()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }

        public int getParentFolderID()
        {
            return folderId;
        }

        public Alignment getAlignment()
        {
            return alignment;
        }
    }

    static class Document
    {
        final int dataSourceId;
        final String location;
        final boolean approved;
        String name;
        String description;
        String namespace;
        String identifier;
        String language;
        TimeInterval refreshRate;
        boolean noPropertyRefresh;
        TimeInterval brokenLinkDeletionTime;
        final Set<Integer> folders = new TreeSet<>();
        Map<Integer, String> properties = new HashMap<>();

        Document(int dataSourceId, String location, boolean approved)
        {
            this.dataSourceId = dataSourceId;
            this.location = location;
            this.approved = approved;
        }
    }

    private static final Map<Integer, User> users = new HashMap<>();
    private static final Map<Integer, Set<String>> groupRights = new HashMap<>();
    static final Map<ObjectClass, Map<Integer, Entry>> objects = new EnumMap<>(ObjectClass.class);
    static final Map<Integer, Entry> portlets = new HashMap<>();
    static final Map<Integer, Document> documents = new HashMap<>();
    private static final Map<String, Map<String, String>> settings = new ConcurrentHashMap<>();
    private static final Map<String, Integer> tokens = new HashMap<>();
    private static int lastId;

    static
    {
        Properties seed = new Properties();
        try (InputStream in = Portal.class.getResourceAsStream("portal.properties"))
        {
            seed.load(in);
        }
        catch (IOException e)
        {
            throw new ExceptionInInitializerError(e);
        }
        for (ObjectClass objectClass : ObjectClass.values())
            objects.put(objectClass, new HashMap<>());
        for (String key : seed.stringPropertyNames())
        {
            String[] parts = key.split("\\.");
            if (parts.length != 2)
                continue;
            int id = Integer.parseInt(parts[1]);
            lastId = Math.max(lastId, id);
            String name = seed.getProperty(key);
            String folder = seed.getProperty(key + ".folder", "0");
            Alignment alignment = Alignment.valueOf(seed.getProperty(key + ".alignment", "None"));
            switch (parts[0])
            {
                case "user":
                    users.put(id, new User(name, seed.getProperty(key + ".password", ""), ids(seed.getProperty(key + ".groups", ""))));
                    break;
                case "group":
                    groupRights.put(id, new HashSet<>(Arrays.asList(seed.getProperty(key + ".rights", "").split("\\s*,\\s*"))));
                    groupRights.get(id).remove("");
                    break;
                case "folder":
                    Entry entry = new Entry(id, name, Integer.parseInt(folder), null);
                    entry.editorGroups.addAll(ids(seed.getProperty(key + ".editors", "")));
                    objects.get(ObjectClass.DocumentFolder).put(id, entry);
                    break;
                case "template":
                    objects.get(ObjectClass.PortletTemplate).put(id, new Entry(id, name, Integer.parseInt(folder), alignment));
                    break;
                case "portlet":
                    Entry portlet = new Entry(id, name, Integer.parseInt(folder), alignment);
                    portlet.templateId = Integer.parseInt(seed.getProperty(key + ".template", "0"));
                    portlets.put(id, portlet);
                    break;
                default:
            }
        }
    }

    private Portal()
    {
    }

    private static Set<Integer> ids(String list)
    {
        Set<Integer> ids = new HashSet<>();
        for (String id : list.split("\\s*,\\s*"))
            if (!id.isEmpty())
                ids.add(Integer.valueOf(id));
        return ids;
    }

    static synchronized int nextId()
    {
        return ++lastId;
    }

    /** The name of the portal user, or null if there is none with this id. */
    public static synchronized String userName(int userId)
    {
        User user = users.get(userId);
        return user == null ? null : user.name;
    }

    /** The activity rights the user holds through the groups he is a member of. */
    public static synchronized List<String> activityRights(int userId)
    {
        Set<String> rights = new TreeSet<>();
        User user = users.get(userId);
        if (user != null)
            for (Integer group : user.groups)
                rights.addAll(groupRights.getOrDefault(group, Set.of()));
        return new ArrayList<>(rights);
    }

    /** The login token the portal gives the user, made on first use. */
    public static synchronized String loginToken(int userId)
    {
        for (Map.Entry<String, Integer> token : tokens.entrySet())
            if (token.getValue() == userId)
                return token.getKey();
        String token = UUID.randomUUID().toString();
        tokens.put(token, userId);
        return token;
    }

    static synchronized int userOfToken(String token)
    {
        Integer userId = token == null ? null : tokens.get(token);
        if (userId == null)
            throw new IllegalArgumentException("Not a portal login token: " + token);
        return userId;
    }

    static synchronized int login(String name, String password) throws PortalException
    {
        for (Map.Entry<Integer, User> user : users.entrySet())
            if (user.getValue().name.equalsIgnoreCase(name) && user.getValue().password.equals(password == null ? "" : password))
                return user.getKey();
        throw new PortalException("Login failed for \"" + name + "\"");
    }

    /**
     * The settings of one scope, changed in place: ("admin", portlet), ("community", community,
     * portlet), ("portlet", user, portlet) or ("user", user).
     */
    public static Map<String, String> settings(String scope, int... ids)
    {
        return settings.computeIfAbsent(scope + Arrays.toString(ids), key -> new ConcurrentHashMap<>());
    }

    static synchronized Entry object(ObjectClass objectClass, int id) throws NoSuchObjectException
    {
        Entry entry = objects.get(objectClass).get(id);
        if (entry == null)
            throw new NoSuchObjectException("No " + objectClass + " " + id);
        return entry;
    }

    static synchronized Document document(int id) throws NoSuchObjectException
    {
        Document document = documents.get(id);
        if (document == null)
            throw new NoSuchObjectException("No document " + id);
        return document;
    }

    /** Refuses unless the user is in one of the groups that may edit the folder. */
    static synchronized void checkEditor(int userId, int folderId) throws NoSuchObjectException, PortalException
    {
        Set<Integer> groups = new HashSet<>(object(ObjectClass.DocumentFolder, folderId).editorGroups);
        User user = users.get(userId);
        groups.retainAll(user == null ? Set.of() : user.groups);
        if (groups.isEmpty())
            throw new PortalException("User " + userId + " may not edit folder " + folderId);
    }
}
