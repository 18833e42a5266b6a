package com.lansadex.content.app;

import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Publishable;

public class PortletConfigEdits implements Cloneable
{
  public Object clone()
  {
    PortletConfigEdits newConfig;
    try
    {
      // Folder and item are shared with the copy; only editorConfig is deep-copied, so group
      // changes on a copy stay separate. editorConfig must not be null here.
      newConfig = (PortletConfigEdits)super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new RuntimeException("com.lansadex.content.app.PortletConfigEdits.clone(): Unexpected CloneNotSupportedException");
    }
    newConfig.editorConfig = (PortletEditorConfiguration)editorConfig.clone();
    return newConfig;
  }

  public boolean 	enableCommunityConfig = false;

  /**
   * The Folder containing the data displayed in this portlet.
   *
   * @see Folder
   */
  public Folder		folder = null;

  /**
   * The Publishable item associated with this portlet.
   *
   * @see Publishable
   */
  public Publishable	item = null;

  public PortletEditorConfiguration editorConfig = null;

}
