/*
 * Holds the values a DefaultFamilyClient shows: the family script list, folder name, root flag and
 * chosen family name.
 */
package com.lansadex.content.client.http;

/**
 * Display page interface for <b>DefaultFamilyClient</b>.
 */
public class DefaultFamilyPage extends HttpPage
{
    DefaultFamilyPage(String message)
    {
        super(message);
    }

    DefaultFamilyPage(DefaultFamilyClient client)
    {
        super(client);
    }

    public String getFamilyList()
    {
        return familyList;
    }

    public String getFamilyName()
    {
        return familyName;
    }

    /**
     * True only when a family name is set; a page built from an error message keeps the null
     * default.
     */
    public boolean useFamily()
    {
        return familyName != null;
    }

    public String getFolderName()
    {
        return folderName;
    }

    public boolean isRoot()
    {
        return isRootFolder;
    }

    String familyList = "";
    String familyName = null;
    String folderName = "";
    boolean isRootFolder = false;
}
