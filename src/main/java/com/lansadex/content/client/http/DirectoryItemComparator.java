/*
 * Supplies the values FolderableComparator sorts on, for DirectoryItem objects. Most accessors
 * unwrap the item to its data object and pass it to the matching base-class method. A failure is
 * printed to the debug stream and gives an empty path or null instead of stopping the sort.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.app.Session;
import com.lansadex.content.app.directory.DirectoryContentItem;
import com.lansadex.content.app.directory.DirectoryItem;
import com.lansadex.content.app.directory.DirectoryTemplate;
import com.lansadex.content.data.Versionable;

import java.util.Date;

/**
 * Compares DirectoryItems based on the specified attributes.
 */
public class DirectoryItemComparator extends FolderableComparator
{
    public DirectoryItemComparator(Session session,
                               int primarySortKey, int secondarySortKey,
                               boolean reverseOrderOnPrimary, boolean reverseOrderOnSecondary)
    {
        super(session, primarySortKey,
              secondarySortKey,
              reverseOrderOnPrimary,
              reverseOrderOnSecondary);
    }
    public DirectoryItemComparator(Session session, NavigatorPrefs prefs)
    {
        super(session, prefs);   
    }  

    /**
     * Ranks categories in the order 0, 3, 2, 4, 1. Example: category 3 ranks 10 and sorts before
     * category 1 at 40. An unknown category is logged and ranks 0, the same as category 0.
     */
    protected int getCategorySortValue(Object a)
    {
        int cat = ((DirectoryItem)a).getCategory();
        if (0==cat)
            return 0;
        else if (3==cat)
            return 10;
        else if (2==cat)
            return 20;
        else if (4==cat)
            return 30;
        else if (1==cat)
            return 40;
        else
        {
            ContentSystem.err.println("DirectoryItemComparator.getCategorySortValue(Object): Unknown category = " + cat);
            return 0;
        }
    }

    
    protected String getName(Object obj)
    {
        return ((DirectoryItem)obj).getName();
    }
    
    /**
     * Only content items and templates have a type name; any other item gives null.
     */
    protected String getTypeName(Object item)
    {
        String retVal = null;
        if (item instanceof DirectoryContentItem)
            retVal = ((DirectoryContentItem)item).getTypeName();
        else if (item instanceof DirectoryTemplate)
            retVal = ((DirectoryTemplate)item).getTypeName(); 

 
        return retVal;
    }    

    /**
     * Gives an empty string when reading the data or its path fails.
     */
    protected String getPath(Object item)
    {
        String path = "";
        try
        {
           path = super.getPath(((DirectoryItem)item).getData());
        }
        catch(Exception e)
        {
            e.printStackTrace(ContentSystem.debug);
        }
        return path;
    }  
    
    /**
     * Only content items have an assignee; other items, or a failure, give null.
     */
    protected String getAssignee(Object item)
    {
        String assignee = null;
        if(item instanceof DirectoryContentItem)
        {
            try
            {
                assignee = super.getAssignee(((DirectoryContentItem)item).getData());
            }
            catch(Exception e)
            {
                e.printStackTrace(ContentSystem.debug);  
            }   
        }
        return assignee;
    }    
    
    /**
     * Only content items have a stage; other items, or a failure, give null.
     */
    protected String getStage(Object item)
    {
        String stage = null;  
        if(item instanceof DirectoryContentItem)
        {
            try
            {
                stage = super.getStage(((DirectoryItem)item).getData());
            }
            catch(Exception e)
            {
                e.printStackTrace(ContentSystem.debug);  
            }
        } 
        return stage;
    }

    /**
     * If the data is not Versionable, the cast fails, the error is printed and null is returned;
     * getModified below works the same way.
     */
    protected Date getCreated(Object item) 
    {
      Date date= null;
      try
      {
        date = super.getCreated((Versionable)((DirectoryItem)item).getData());
      }
      catch(Exception e)
      {
        e.printStackTrace(ContentSystem.debug);
      }
      return date;
    }
    
    protected Date getModified(Object item) 
    {
      Date date = null;
      try
      {
          date = super.getModified((Versionable)((DirectoryItem)item).getData());
      }
      catch(Exception e)
      {
          e.printStackTrace(ContentSystem.debug);
      }
      return date;
    }

    /**
     * Gives null when the publish date cannot be read.
     */
    protected Date getNextPublishDate(Object obj)
    {
        Date date = null;
        try
        {
            date = super.getNextPublishDate(((DirectoryItem)obj).getData());
        }
        catch(Exception e)
        {
            e.printStackTrace(ContentSystem.debug);
        }
        return date;
    }
    

    
}
