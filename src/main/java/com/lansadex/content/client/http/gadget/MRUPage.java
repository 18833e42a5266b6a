/*
 * List page type for the MRU gadget, adding nothing to ListPage.
 */
package com.lansadex.content.client.http.gadget;

import com.lansadex.content.client.http.HttpClient;

public class MRUPage extends ListPage
{
public MRUPage(String message)
{
	super(message);
}

public MRUPage(HttpClient client)
{
	super(client);
}

}
