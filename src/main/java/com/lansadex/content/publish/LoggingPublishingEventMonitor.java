/*
 * Writes one line of publishing activity to a log for each request, object or transfer start and
 * end. Each note method first calls loadVariables, which replaces the shared log and identifier
 * fields with values from the call's context. It then prints the identifier, a message and a
 * closing period. The methods are synchronized so that one call's fields and output are not mixed
 * with another's. Object messages get their wording from logDescription, which adds a quoted path
 * for folder-held objects.
 */
package com.lansadex.content.publish;

import com.lansadex.content.ContextHelper;
import com.lansadex.content.ContextKeys;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.Family;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.publish.base.PropertyReference;

import java.io.PrintWriter;
import java.util.Map;

/** Monitor that generates a log of publishing activity. */
public class LoggingPublishingEventMonitor implements PublishingEventMonitor
{
    /** The output stream we're writing the log to.*/
    private PrintWriter log;
    
    /** The object identifying the REQUEST_IDENTIFIER (if any) */
    private Object identifier;
    
    /**
     * Synchronized because log and identifier are instance fields overwritten on every call.
     */
    public synchronized void notePublishingRequestStart(String requestKey, Map context)
    {
        loadVariables(context);
        log.print(identifier);
        log.print("Beginning " + requestKey + " operation");
        log.println(".");
    }    

    public synchronized void notePublishingRequestEnd(String requestKey, Map context)
    {
        loadVariables(context);
        log.print(identifier);
        log.print("End of " + requestKey + " operation");
        log.println(".");
    }    

    public synchronized void noteObjectProcessingStart(Object object, Map context)
    {
        loadVariables(context);
        log.print(identifier);
        log.print("Starting to process ");
        logDescription(object);
        log.println(".");
    }    

    /**
     * A PropertyReference is swapped for its content item, so the path printed afterwards is that
     * item's. For property index 2 this prints "property #2 of" followed by the item's quoted
     * path.
     */
    private void logDescription(Object object)
    {
        String description = "";
        if (object instanceof Folder)
            description = "folder";
        else if (object instanceof ContentItem)
            description = "content item";
        else if (object instanceof Family)
            description = "template group '" + 
                ((Family) object).getFamilyName() + "'";
        else if (object instanceof Template)
            description = "template";
        else if (object instanceof PropertyReference)
        {
            PropertyReference propertyReference = (PropertyReference) object;
            description = "property #" + propertyReference.getPropertyIndex() + " of";
            object = propertyReference.getContentItem();
        }
        else if (object == null)
            description = "null";
        else
            description = "object (class " + object.getClass().getName() + ")";
            
        log.print(description);
        
        if (object instanceof Folderable)
        {
            // Printed in place of the path only when getPath throws a DataException.
            String path = "(unable to get path)";
            try
            {
                path = " '" + getPath((Folderable) object) + "'";
            }
            catch (DataException x) {}
            log.print(path);
        }
    }    

    /**
     * A folder's path is used as is; any other object gets "/" and its name appended, so it must
     * also be Nameable or the cast fails.
     */
    private String getPath(Folderable o) throws DataException
    {
        String path = o.getPath("/");        
        if (!(o instanceof Folder))
            path += "/" + ((Nameable) o).getName();  
            
        return path;
    }
    
    public synchronized void noteObjectProcessingEnd(Object object, Map context)
    {
        loadVariables(context);
        log.print(identifier);
        log.print("Finished with processing of ");
        logDescription(object);
        log.println(".");
    }    

    public synchronized void noteTransferStart(String destination, Map context)
    {
        loadVariables(context);
        log.print(identifier);
        log.print("Commencing transfer to '" + destination + "'");
        log.println(".");
    }

    public synchronized void noteTransferEnd(String destination, Map context)
    {
        loadVariables(context);
        log.print(identifier);
        log.print("Completed transfer to '" + destination + "'");
        log.println(".");
    }
    
    /** Loads the variables we read from the context. */
    private void loadVariables(Map context)
    {
        // Must run before any printing, since both fields are replaced per call. Storing the
        // identifier as a string, empty when absent, means print(identifier) adds nothing rather
        // than "null".
        log = ContextHelper.getLog(context);
        identifier = context.get(ContextKeys.REQUEST_IDENTIFIER);
        if (null == identifier)
            identifier = "";
        else
            identifier = "" + identifier;
    }
}
