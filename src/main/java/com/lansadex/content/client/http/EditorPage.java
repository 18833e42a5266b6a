/*
 * Holds the editor flags that EditorClient sets on each update; all are false on a page built only
 * from a message.
 */
package com.lansadex.content.client.http;

public class EditorPage extends PortalPage
{

    public EditorPage(String message)
    {
        super(message);
    }

    public EditorPage(HttpClient client)
    {
        super(client);
    }

    public boolean amEditing()
    {
        return editing;
    }

    public boolean isNew()
    {
        return created;
    }

    public boolean wasSaved()
    {
        return saved;
    }

    public boolean hasChanged()
    {
        return changed;
    }

    boolean editing = false;
    boolean created = false;
    boolean saved = false;
    boolean changed = false;
}
