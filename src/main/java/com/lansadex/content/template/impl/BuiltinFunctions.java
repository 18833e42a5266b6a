/*
 * Implements template built-ins that find a content item by absolute path, fetch an object by
 * unique id, or log debug arguments. setContext must run before the lookup functions, because it
 * sets the log and site they use. Every lookup failure is rethrown as a
 * TemplateEvaluationException whose message starts with the function name.
 */
package com.lansadex.content.template.impl;

import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataFolderNotFoundException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.template.HypertextGenerationContext;
import com.lansadex.content.util.file.FileUtilities;

import java.io.PrintWriter;
import java.util.NoSuchElementException;

class BuiltinFunctions {
	
	public BuiltinFunctions() {
		
	}

    public void setContext(HypertextGenerationContext context) {
        log = context.getLog();
        
        // Lookups are scoped to the site of the environment's base item; this cast requires an
        // HpsEvaluationEnvironment.
        site = ((HpsEvaluationEnvironment)context.getEnvironment()).baseItem.getSite();
    }

    public Object itemByPathFunction(String path) {
        String msg = "itemByPath(): ";
        ContentItem result = null;
        // An empty path passes this check, but any other path must start with '/'; for example
        // "a/b" throws here before any lookup.
        if (path.length() != 0 && '/' != path.charAt(0)) {
        	throw new TemplateEvaluationException(msg + "path '" + path + "' does not start with a '/'");
        }
        String[] pathArray = FileUtilities.arrayFromFilePath(path);
        try {
            // Only the first match is used; an empty result makes next() throw
            // NoSuchElementException, which the last handler reports as "no such content item".
            result = (ContentItem)site.findObjectsByAbsolutePath(pathArray, 
            		(byte) 3, (contentItemClass == null) ? (contentItemClass = classForName("com.lansadex.content.data.ContentItem")) : contentItemClass).iterator().next();
        } catch (DataFolderNotFoundException e) {
            throw new TemplateEvaluationException(msg + "missing folder: " + e.getMessage());
        } catch (DataException e) {
            // Any other data failure has its stack trace written to the context log before the
            // rethrow.
            e.printStackTrace(log);
            throw new TemplateEvaluationException(msg + "caught: " + e.getMessage());
        } catch (NoSuchElementException e) {
            throw new TemplateEvaluationException(msg + "no such content item: '"+path+"'");
        }
        return result;
    }

    public Object objectByUidFunction(String uid) {
        String msg = "objectByUid(): ";
        Object result = null;
        try {
        	// makeUniqueId may throw IllegalArgumentException on a malformed uid, which the last
        	// handler reports as an invalid format.
        	result = site.getUniqueObject(site.makeUniqueId(uid));
        } catch (DataNotFoundException e) {
        	throw new TemplateEvaluationException(msg + "object '" + uid + "' was deleted");
        } catch (DataException e) {
        	e.printStackTrace(log);
        	throw new TemplateEvaluationException(msg + "caught: " + e.getMessage());
        } catch (IllegalArgumentException e) {
        	throw new TemplateEvaluationException(msg + "uid '" + uid + "' has an invalid format");
        }
        return result;
    }

    public Object debugFunction(Object[] args) {
        log.println("Function Debug");
        // Logs each argument with its index; for args {"x", 2} this writes " argument 0: x" and "
        // argument 1: 2".
        for(int i = 0; i < args.length; i++) {
            log.println(" argument "+i+": "+args[i]);
        }
        return "Debug Result String";
    }

    private PrintWriter log;
    private Site site;
    
    /**
     * Cached ContentItem class, filled on the first itemByPath call.
     */
    static Class contentItemClass;

    static Class classForName(String className) {

        try {
            return Class.forName( className );
        }
        catch (ClassNotFoundException notFound) {
            throw new NoClassDefFoundError( notFound.getMessage() );
        }
    }
}
