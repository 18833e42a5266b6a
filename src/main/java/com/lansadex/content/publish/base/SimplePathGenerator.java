package com.lansadex.content.publish.base;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.error.DataException;

/**
 * Generates flat paths built from the object name and unique id of the
 * publishable object.
 */
public class SimplePathGenerator extends BasePathGenerator
                                    implements PathGenerator{
	
	/**
	 * Generates a path for a publishable item; folders get an empty path.
	 */
	public String generatePath(Folderable root, Publishable p) {
	  
	  // paths for folder not needed
	  if (p instanceof Folder) {
	    // Folders publish no file of their own, so they get an empty path.
	    return ("");
	  }
	  
	  // get object name and uuid
	  String filename = getObjectNameString(p) + nameSeparator + getUniqueString(p);
	  
	  //get path for file with default extension
	  return genPath(null, null, filename, defaultExtension);
	}
	
	/**
	 * Generates a path for a publishable item with a specific template.
	 */
	public String generatePath(Folderable root, Publishable p, Template t) {
	  
	  String filename = getObjectNameString(p)+nameSeparator+getUniqueString(p);
	  
	  //get extension for publishable and template, falling back to the default extension
	  String extension = getExtension(p, t);
	  // An empty extension falls back to the default extension.
	  if (extension.equals("")) extension=defaultExtension;
	  
	  return genPath(null, null, filename, extension);
	}
	
	/**
	 * Generates a path for properties using the property index.
	 */
	public String generatePath(Folderable root, ContentItem item, int index) {
	  
	  String filename = getObjectNameString(item);
	  
	  String extension = null;
	  //get ContentType for item
	  ContentType type = null;
	  try {
		type = (ContentType)item.getType();
	  } catch (DataException e) {
		  ContentSystem.err.println("SimplePathGenerator.generatePath() exception:"+e);
	  }
	  
	  // If getType failed, type is still null and this line throws NullPointerException.
	  if(!type.isSystemType()) {
	    // For non-system types the object name appears twice, followed by the unique id and the
	    // index, each joined by the separator.
	    filename = filename + getObjectNameString(item) +
	               nameSeparator+getUniqueString(item)+nameSeparator+Integer.toString(index);
	    extension = getExtension(item, index);
	  } else {
	    extension = getExtension(item, index);
	    
	    //strip out extension if it exists in the object name
	    if (extension.length()>0 && filename.endsWith(extension))
	      filename = filename.substring(0, filename.lastIndexOf(extension));
	    
	    filename = filename+nameSeparator+getUniqueString(item);
	  }
	  
	  return genPath(null, null, filename, extension);
	}
}
