package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.Navigator;
import com.lansadex.content.app.RenameItem;
import com.lansadex.content.app.directory.DirectoryItem;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.Permission;
import com.lansadex.content.security.error.ContentSecurityException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HTTP Interface to RenameItem.  This class is instantiated in response to
 * HTTP requests to rename content items.
 */
public class RenameItemClient extends PortalClient {
	/**
	 * Construct an instance of <code>RenameItemClient</code>
	 * @param source The navigator in which the item is displayed
	 * @param item The item to rename
	 * @throws DataException Unexpected data error
	 * @throws DoesNotExistException Item not found
     * @throws ContentSecurityException User not authorized for the client
	 */
	private RenameItemClient(Navigator source, DirectoryItem item) throws DataException, DoesNotExistException, ContentSecurityException {
		super(new RenameItem(source, item));
		itemId = item.getId();
		// The cast holds because the superclass stores the RenameItem built on the line above as
		// application.
		itemName = ((RenameItem)application).getDataName();
		// Captured once at construction, so a permission change during the session is not seen by
		// this client.
		permitHidden = source.getSession().getUser().hasPermission((Folderable)item.getData(), Permission.HIDDEN_FOLDERS);
	}

    /**
     * Get the rename item page for the request
     * @param request HTTP request
     * @param response HTTP response
     * @return RenameItemPage The rename item page
     */
    public static RenameItemPage getRenameItemPage(HttpServletRequest request, HttpServletResponse response) {
        return (RenameItemPage)getHttpPage(factory, request, response);
    }
    
	/**
	 * Update the state of the client
	 * @param request HTTP request
	 * @param response HTTP response
	 * @return <b>true</b> if successful, <b>false</b> otherwise
	 */
	protected boolean updateState(HttpServletRequest request, HttpServletResponse response) {
		if (!super.updateState(request, response))
			return false;
        
		String name = getStringParameter(request, "itemname");
		// A missing itemname parameter keeps the current name; a present one is trimmed, so "
		// Report " becomes "Report".
		itemName = (name == null ? itemName : name.trim());
		return true;
	}
    
	/**
	 * Execute actions specified in the request
	 * @param request HTTP request
	 * @param response HTTP response
	 * @return <b>true</b> if successful, <b>false</b> otherwise
	 */
	protected boolean executeActions(HttpServletRequest request, HttpServletResponse response) {
		try {
			switch(getActionId(request))
			{
			case ACTION_RENAME:
				((RenameItem)application).rename(itemName);
				// Set only after rename returns without throwing, so the page reports a change
				// only when the rename succeeded.
				changed = true;
				close();
				break;
			default:
				return super.executeActions(request, response);
			}
		} catch (DataException e) {
			// Data errors carrying a user message are shown as is; others get a generic message
			// and go to the debug log.
			if (e.hasUserMessage()) {
				message = e.getMessage();
				// Returns true even on failure so the page is still rendered, now showing the
				// message.
				return true;
			}
			message = StringResource.get("RenameItemGeneralFailure");
			ContentSystem.debug.println(e);
			return true;
		} catch (Exception e) {
			message = StringResource.get("RenameItemGeneralFailure");
			e.printStackTrace(ContentSystem.err);
			return true;
		}
		return true;
	}
    
	/**
	 * Update the page for the client
	 * @return <b>true</b> if successful, <b>false</b> otherwise
	 */
	protected boolean updatePage() {
		RenameItemPage page = new RenameItemPage(this);
		// Item fields are copied onto the page only when the base update succeeds; on failure the
		// stored page is left unchanged.
		if (!super.updatePage(page))
        {
            return false;
        }
        else
        {
            page.itemId = itemId;
            page.itemName = itemName;
            page.changed = changed;
            page.permitHidden = permitHidden;
        }
		this.page = page;
			
		return true;
	}
    
	////////////////////////////////////////////////////////////
	//
	// The Client Factory
	//
	////////////////////////////////////////////////////////////
    
	/**
	 * Factory for creating HTTP Interfaces to the Rename Item Application
	 */
	protected static class RenameItemClientFactory extends PortalClientFactory {
        /**
         * Create an HttpPage initialized with the appropriate error message
         * @param msg Message displayed by the page
         * @return HttpPage The created page
         */
        public HttpPage createHttpPage(String msg) {
            return new RenameItemPage(msg);
        }
        
        /**
         * Create an HttpClient initialized with the Rename Item Application
         * @param request The HTTP Request
         * @param response The HTTP Response
         * @return RenameItemClient The created client
         * @throws ContentException Unexpected content error
         * @throws DataException Unexpected data error
         * @throws DoesNotExistException An object does not exist
         * @throws ContentSecurityException User is not authorized for this application
         */
        public HttpClient createHttpClient(HttpServletRequest request, HttpServletResponse response) throws ContentException, DataException, DoesNotExistException, ContentSecurityException {
            // The nid parameter names the navigator client whose directory holds the item; without
            // it no client is built.
            String id = request.getParameter("nid");
            RenameItemClient client = null;
            if(id != null) {
                NavigatorClient nav = (NavigatorClient) NavigatorClient.get(id);
                Navigator source = (Navigator)nav.getApplication();
                // The iid parameter selects the item within that navigator's directory.
                String itemId = request.getParameter("iid");
                DirectoryItem item = source.getDirectory().getItem(itemId);
                client = new RenameItemClient(source, item);
            }
            else {
                throw new ContentRuntimeException("RenameItemClient: Missing parameter - nid");
            }
            return client;
        }
        
        /**
         * forceRefresh
         *
         * @returns boolean
         */
        public boolean forceRefresh() {
            // This client always asks for a refresh, unlike the schedule client.
            return true;
        }
	}
	private static final RenameItemClientFactory factory = new RenameItemClientFactory();
    
	/**
	 * Empty defaults stay until the constructor fills them from the item.
	 */
	private String itemId = "";
	private String itemName = "";
	private boolean permitHidden = false;
	private boolean changed = false;

	/** Id for the rename action */
	public static final int ACTION_RENAME = 100;
}
