package com.lansadex.content.client.http;

/**
 * Display page built by an HttpClient for one request: the client and session ids the view posts
 * back, the message to show and whether the window should close.
 */
public class HttpPage
{
    /**
     * Builds a page that carries only the given message.
     */
    public HttpPage(String message)
    {
        // A null message becomes "", so a page built here never returns null from getMessage.
        this.message = (message != null) ? message : "";
    }

    public HttpPage(HttpClient client)
    {
        // These ids are taken when the page is built, and updatePage(HttpPage) sets them again.
        clientId = client.getId();
        sessionId = client.getSession().getId();
    }

    public String getClientId()
    {
        return clientId;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public String getMessage()
    {
        return message;
    }

    /**
     * 0 confirmation or none, 1 error, 2 warning, 3 information.
     */
    public int getMessageType()
    {
        return messageType;
    }

    public void setMessage(String message, int type)
    {
        this.message = message;
        this.messageType = type;
    }

    public boolean doCloseNow()
    {
        return closeNow;
    }

    String clientId = "";
    String sessionId = "";
    String message = "";
    /**
     * The default 1 means error, the same default as HttpClient.messageType.
     */
    int messageType = 1;
    boolean closeNow = false;
}
