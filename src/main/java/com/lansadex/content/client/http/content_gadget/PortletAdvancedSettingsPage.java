package com.lansadex.content.client.http.content_gadget;

import com.lansadex.content.client.http.HttpClient;

/**
 * The page for the advanced portlet settings. It adds nothing to
 * <code>PortletEditorConfigurationPage</code>.
 *
 */
public class PortletAdvancedSettingsPage extends PortletEditorConfigurationPage {
  
  /**
   * Used for pages that carry only a message, with no client state.
   */
  public PortletAdvancedSettingsPage(String message){
    super(message);
  }
  
  /**
   * Used for normal rendering: the page takes its state from the client.
   */
  public PortletAdvancedSettingsPage(HttpClient client){
    super(client);
  }

}
