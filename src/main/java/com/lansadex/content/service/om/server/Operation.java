package com.lansadex.content.service.om.server;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.AccountUser;
import com.lansadex.content.data.DataAccess;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.PortletConfig;
import com.lansadex.content.data.Revision;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.WorkflowItemTemplate;
import com.lansadex.content.data.error.DataItemUuidNotFoundException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.service.om.MigrationException;
import com.lansadex.content.service.om.client.MigrationSession;
import com.lansadex.content.util.ToString;
import com.lansadex.content.util.portal.PT_CLASSIDS;
import com.lansadex.content.util.portal.PortalId;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public abstract class Operation
{
	protected final Log log = LogFactory.getLog(this.getClass()); 

	/** Name of the folder used for export. */	
	public static final String EXPORT_FOLDER = "migration";

	/** The set of metadata element names. */	
	protected final static Set metadataElementNames = new HashSet();

	/** The operation information. */
	protected final MigrationSession session;

	/** The operation name. */
	protected final String operationName;

	/** The migration site. */
	protected Site site = null;
	
	/** The export path. */
	private static File exportPath = null;

	/** The open migration archive. */
	protected File archive = null;

	/** The exception summarizing any problems with the operation. */
	protected Throwable exception = null;

	/** the operation tracing state. */
	protected final boolean tracing = tracingRequested();

	
	/**
	 * These child names count as metadata; every other child except references counts as content.
	 */
	static
	{
		/* --------------------------------- */
		/* initialize metadataElementNames   */
		/* --------------------------------- */
		
		metadataElementNames.add("security");
		metadataElementNames.add("publishingTarget");
		metadataElementNames.add("workflowDefinition");
	}
	

	/**
	 * The constructor for Operation.
	 *
	 * @param  session  the migration session.
	 */
	protected Operation(MigrationSession session)
	{
		String cname;

		this.session = session;

		// Keeps only the simple class name, e.g.
		// "com.lansadex.content.service.om.server.TouchOperation" becomes "TouchOperation".
		cname = getClass().getName();
		this.operationName = cname.substring(cname.lastIndexOf('.') + 1);
	}

	
	/**
	 * Run this operation.
	 *
	 * @return  Object, the result of the operation.
	 */
	public Object run()
	throws MigrationException
	{
		// Order matters: begin sets up the site and current user that execute depends on, and end
		// always runs afterwards.
		try
		{
			begin();

			return execute();
		}
		
		catch (Throwable t)
		{
			// The cause is kept so that the finally block can log it and rethrow it if end also
			// fails.
			exception = t;
			throw new MigrationException(t);
		}
		
		finally
		{
			// If end fails, the first recorded cause wins and is rethrown wrapped. This replaces
			// any return value or earlier throw. The error is logged only when end completes.
			try {end();}
			catch (Throwable t)
			{
				if (exception == null) exception = t;
				throw new MigrationException(exception);
			}
			if (exception != null) log.error("",exception);
		}
	}

	
	/**
	 * Begin this operation.
	 */
	protected void begin()
	throws Exception
	{
		// The default locale is set before any data access or tracing happens.
		ContentSystem.setDefaultLocale();
		
		trace("Starting operation: " + operationName);

		site = DataAccess.getSite();
		
		int userId = session.userId;

		// Later toolbox calls act as this user. logStart and logFinish read it back through
		// getCurrentUser.
		AccountUser user = site.getAccountToolbox().authenticatePortalUser(userId);
		site.setCurrentUser(user);		
	}

	
	/**
	 * Execute this operation.
	 *
	 * @return  Object, the result of the operation.
	 */
	protected abstract Object execute()
	throws Exception;

	
	/**
	 * End this operation.
	 */
	protected void end()
	throws Exception
	{
		trace("Finished operation: " + operationName);
	}
	
	
	/**
	 * Get the UUID of the portlet configured for a section.
	 *
	 * @param  section the section folder.
	 */
	protected String getPortletUUID(Folder section)
	{
		try
		{
			// Returns null when there is no configuration, when the portlet is not a gadget, or on
			// any error. Only the first element from the set's iterator is examined.
			Set portletCfgs = section.getPortletConfigs();
			
			if (portletCfgs.size() <= 0) return null;
			
			PortletConfig portletCfg = (PortletConfig)portletCfgs.iterator().next();
			
			PortalId portletId = portletCfg.getPortletId();
			
			// only portlets
			if (portletId.classId != PT_CLASSIDS.PT_GADGET_ID) return null;

			return site.getPortalToolbox().getPortalUUID(portletId);
		}

		// ignore errors
		
		catch (Exception x) {return null;}
	}
	
	
	/**
	 * Get the external id of the workflow definition for a section.
	 *
	 * @param  section the section folder.
	 */
	protected String getWorkflowDefUUID(Folder section)
	{
		try
		{
			// Returns null both when the section has no workflow template and when the lookup
			// throws.
			WorkflowItemTemplate wfItemTemplate = site.getWorkflowToolbox().getWorkflowItemTemplate(section);
			
			if (wfItemTemplate == null) return null;
			
			return wfItemTemplate.getExternalId().toString();
		}

		// ignore errors
		
		catch (Exception x) {return null;}
	}

	
	/**
	 * Remove the metadata from a document.
	 */
	protected static void removeMetadata(Document document)
	{
		Element eObject = document.getRootElement();
		
		// Names are collected first and detached afterwards, so the element iterator is never
		// modified while it is being walked.
		List names = new ArrayList();
		getElementNames(document, names, null);
		
		for (Iterator i=names.iterator(); i.hasNext();)
		{
			String name = (String)i.next();
			// element(name) detaches only the first child with that name.
			eObject.element(name).detach();
		}
	}

	
	/**
	 * Remove the content from a document.
	 */
	protected static void removeContent(Document document)
	{
		Element eObject = document.getRootElement();

		// Unlike removeMetadata, this also drops the root's name attribute. The references child
		// survives both removals.
		eObject.attribute("name").detach();
		
		List names = new ArrayList();
		getElementNames(document, null, names);
		
		for (Iterator i=names.iterator(); i.hasNext();)
		{
			String name = (String)i.next();
			eObject.element(name).detach();
		}
	}

	
	/**
	 * Get the metadata and content element names in a document.
	 */
	private static void getElementNames
	(
		Document document, 
		List metadata, 
		List content
	)
	{
		Element eObject = document.getRootElement();

		for (Iterator i = eObject.elementIterator(); i.hasNext();)
		{
			Element element  = (Element)i.next();
			String  name     = element.getName();

			// references is neither metadata nor content, so both remove methods keep it.
			if (name.equals("references")) continue;

			if (metadataElementNames.contains(name))
			{
				// A null list means the caller doesn't want that category.
				if (metadata != null) metadata.add(name);
			}

			else
			{
				if (content != null) content.add(name);
			}
		}
	}


	/**
	 * Get the UUIDs of the references in a document.
	 */
	protected static Set getReferenceUUIDs(Document document)
	{
		Set uuids = new HashSet();
		
		// The root must have a references child. Duplicate uuid values collapse into one set
		// entry.
		for (Iterator i=document.getRootElement().element("references").elementIterator(); i.hasNext();)
		{
			Element element = (Element)i.next();
			String uuid = element.attributeValue("uuid");
			uuids.add(uuid);
		}
		
		return uuids;		
	}


	/**
	 * Get the UUIDs of the required references in a document.
	 */
	protected static Set getRequiredReferenceUUIDs(Document document)
	{
		Set uuids = new HashSet();
		
		for (Iterator i=document.getRootElement().element("references").elementIterator(); i.hasNext();)
		{
			Element element = (Element)i.next();
			// Only the exact string "true" marks a reference as required; a missing attribute
			// means not required.
			if ("true".equals(element.attributeValue("required")))
			{
				String uuid = element.attributeValue("uuid");
				uuids.add(uuid);
			}
		}
		
		return uuids;		
	}


	/**
	 * Get the latest modification date in a folder.
	 */
	protected static Date getModifiedDate(Folder folder)
	throws Exception
	{
		// Takes the latest date over the whole subtree, e.g. a folder modified at 10:00 holding a
		// revision modified at 11:00 yields 11:00.
		Date latest = folder.getModifiedDate();
		
		for (Iterator i=folder.getContents(); i.hasNext();)
		{
			Object object;
			Date   modified;
			
			try
			{
				object = i.next();
				
				// Anything that is not a Folder is cast to Revision.
				if (object instanceof Folder)
					modified = getModifiedDate((Folder)object);
				
				else
					modified = ((Revision)object).getModifiedDate();
				
				// An item whose data is missing throws DataNotFoundException and is skipped,
				// leaving latest unchanged.
				if (modified.after(latest)) latest = modified;
			}
			
			catch (DataNotFoundException x) {}
		}
		
		return latest;
	}

	
	/**
	 * Format a date using US English.
	 */
	 protected static String formatDate(Date date)
	{
		 // A fixed locale and FULL style keep formatDate and parseDate inverse to each other,
		 // whatever the default locale is.
		 Locale       locale = new Locale("en", "us");
		 DateFormat df     = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, locale);
		 
		 return df.format(date);
	}

	
	/**
	 * Parse a date using US English.
	 */
	 protected static Date parseDate(String dateString)
	throws ParseException
	{
		 Locale       locale = new Locale("en", "us"); 
		 DateFormat   df     = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, locale);
		 
		 return df.parse(dateString);
	}


	/**
	 * Formats then parses a date using US English to remove the milliseconds.
	 */
	 protected static Date normalizeDate(Date date)
	{		
		 // FULL style carries seconds but no milliseconds, so 12:00:05.750 comes back as 12:00:05.
		 // A parse failure is rethrown unchecked.
		 try {return parseDate(formatDate(date));}
		 catch (ParseException x) {throw new RuntimeException(x.getMessage());}
	}

	
	/**
	 * Get the export directory, creating it if needed.
	 * 
	 * @return  File, the export directory.
	 */
	public static File getExportPath()
	throws IOException
	{
		// The path is computed once and cached statically for every operation. The directory is
		// created on first use.
		if (exportPath == null)
		{
			String exportPathString = ContentSystem.getPropertyFilePath(".." + File.separator + EXPORT_FOLDER, "PCS_EXPORT_PATH");
			exportPath = new File(exportPathString).getCanonicalFile();
			exportPath.mkdirs();
		}
		
		return exportPath;		
	}
	
	
	/**
	 * Get the visible archive name.
	 * 
	 * @param  name the archive entry name.
	 * 
	 * @return  String the visible archive name.
	 */
	protected String getArchiveName(Object name)
	{
		// The archive must already be set. For example, name "Home" with archive "abc.zip" gives
		// "Home [abc.zip]".
		return name + " [" + archive.getName() + "]";
	}
	
	
	/**
	 * Get the bytes in a document.
	 * 
	 * @param  document the document.
	 * 
	 * @return  byte[], the bytes.
	 */
	public static byte[] getBytes(Document document)
	throws IOException 
	{
		   ByteArrayOutputStream bytes  = new ByteArrayOutputStream();
        OutputFormat          format = OutputFormat.createPrettyPrint();

        XMLWriter writer = new XMLWriter(bytes, format);
        writer.write(document);
        writer.flush();
        writer.close();
        
        return bytes.toByteArray();        
	}	


	/**
	 * Get the text in a document.
	 * 
	 * @param  document the document.
	 * 
	 * @return  String, the text.
	 */
	public static String getText(Document document)
	throws IOException 
	{
		   StringWriter   text   = new StringWriter();
        // Tab indentation with newlines. Because output goes to a Writer, the encoding only
        // affects the XML declaration.
        OutputFormat format = new OutputFormat("\t", true, "UTF-8");

        XMLWriter writer = new XMLWriter(text, format);
        writer.write(document);
        writer.flush();
        writer.close();
        
        return text.toString();        
	}	


	/**
	 * Log a message. 
	 * 
	 * @param  msg the message.
	 */
	public void log(String msg)
	{
		log.info(msg);
	}

	
	/**
	 * Log a message about an archive item. 
	 * 
	 * @param  msg the message.
	 */
	protected void log(String msg, Object object)
	{
		log.info(msg + ": " + getArchiveName(object));
	}

	
	/**
	 * Log an exception. 
	 * 
	 * @param  msg the message describing the error.
	 * @param  x the exception.
	 */
	protected void log(String msg, Object object, Throwable x)
	{
		String error = x.getMessage();
		
		// special case for DataItemUuidNotFoundException
		
		if (x instanceof DataItemUuidNotFoundException)
		{
			// For this exception type, its getText() replaces the message when it is not null.
			String debugMessage = ((DataItemUuidNotFoundException)x).getText();
			if (debugMessage != null) error = debugMessage;
		}

		log.info(msg + ": " + getArchiveName(object) + ": " + error);
	}
	
	
	/**
	 * Log a start message. 
	 * 
	 * @param  msg the start message.
	 */
	protected void logStart(String msg)
	throws Exception
	{
		// site must already be set by begin(). The user name is appended in brackets when a
		// current user exists.
		AccountUser user = site.getCurrentUser();

		if (user != null)
			log.info(msg + " [" + user.getName() + "]" + "...");
		
		else
		
			log.info(msg + "..."); 
	}
	

	/**
	 * Log a finish message. 
	 * 
	 * @param  msg the finish message.
	 */
	protected void logFinish(String msg)
	throws Exception
	{
		AccountUser user = site.getCurrentUser();

		if (user != null)
			log.info(msg + " [" + user.getName() + "]");
		
		else
		
			log.info(msg); 
	}
	

	/**
	 * Determine if operation tracing has been requested.
	 *
	 * @return  boolean, true if operation tracing has been requested, otherwise false.
	 */
	private boolean tracingRequested()
	{
		// Read once per instance through the field initializer, so a change takes effect only for
		// new operations.
		return ContentSystem.getBoolProperty("ObjectMigration.TraceExecution", false);
	}

	
	/**
	 * Add to the operation execution trace. 
	 * 
	 * @param  message the trace message.
	 */
	protected void trace(String message)
	{
		if (tracing) log.debug(message);
	}

	
	/**
	 * Add to the operation execution trace. 
	 * 
	 * @param  t the traced exception.
	 */
	protected void trace(Throwable t)
	{
		if (tracing) log.debug("", t);
	}
	


	public String toString()
	{
		// The Object class is looked up lazily and then cached in objectClass.
		return ToString.toString(this, getClass(), objectClass == null ? objectClass = loadClass("java.lang.Object") : objectClass);
	}
	private static Class objectClass;

static Class loadClass(String className) {
try {
    return Class.forName(className);
}
catch (ClassNotFoundException e) {
// A missing class is surfaced as an unchecked NoClassDefFoundError.
throw new NoClassDefFoundError(e.getMessage());
}
}
}
