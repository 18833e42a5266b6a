/*
 * Lets a user view and change the default template family of a folder over HTTP. The nested
 * factory finds the folder from the "fid" request parameter and builds the client around a
 * DefaultFamily application. The constructor reads the folder's current family and builds a script
 * list of the site's template families. updateState reads the "usefamily" and "family" parameters,
 * executeActions stores the chosen family on ACTION_SET_FAMILY and closes, and updatePage copies
 * the state onto a DefaultFamilyPage. A static getFamilyList overload returns the same script list
 * directly for a GET request that carries a valid session id.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.app.Application;
import com.lansadex.content.app.DefaultFamily;
import com.lansadex.content.app.Session;
import com.lansadex.content.app.directory.Directory;
import com.lansadex.content.app.directory.DirectoryFolder;
import com.lansadex.content.data.Family;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.TemplateToolbox;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.error.ContentSecurityException;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles setting the default template family of a folder.
 */
public class DefaultFamilyClient extends HttpClient
{
    private DefaultFamilyClient(Application app, Folder folder)
        throws ContentSecurityException, DataException
    {
        super(new DefaultFamily(app, folder));
        // The base class keeps the DefaultFamily passed to super as application, so this cast
        // always holds.
        defaultFamily = (DefaultFamily) application;
        folderName = folder.getName();
        isRootFolder = folder.isRoot();

        familyName = defaultFamily.getFamily();
        familyList = getFamilyList(app.getSite(), familyName);

        // An empty list means no family was found or reading them failed, and the current family
        // name is then cleared as well.
        if("".equals(familyList))
          familyName="";
    }

    /**
     * Returns null when looking up the "sid" parameter throws, so callers must check for null.
     */
    private static Session getSession(HttpServletRequest request) 
    {
        Session session;
        try
        {
            session = Session.get(request.getParameter("sid"));
        }
        catch(Exception e)
        {
            session = null;
        }
        return session;
    }
       
    /**
     * Builds one AddFamily(name, selected) call per non-null family, comparing the
     * JavaScript-escaped name case-insensitively with defaultValue. If any call was added, an
     * AddFamily("", ...) entry is put first, selected only when no family matched. Example:
     * families A and B with default "b" give
     * AddFamily("",false);AddFamily("A",false);AddFamily("B",true);. On a ContentException the
     * error is logged and the text built so far is returned.
     */
    private static String getFamilyList(Site site, String defaultValue) 
    {
      String familyList = "";
      try
      {
        boolean foundMatch = false;
        TemplateToolbox toolbox = site.getTemplateToolbox();
        Iterator iter = toolbox.getFamilies();
        while(iter.hasNext())
        {
          Family family = (Family)iter.next();
          if(family != null)
          { 
            String name = JavaScript.escape(family.getFamilyName()); 
            boolean selected = name.equalsIgnoreCase(defaultValue);
            if(selected)
              foundMatch=true;
            familyList = familyList + "AddFamily(\"" + name + "\"," + selected + ");";
          }
        }
        if(familyList != "")
          familyList =  "AddFamily(\"\"," + (!foundMatch) + ");" + familyList;
      }
      catch(ContentException ce)
      {
          ContentSystem.err.println("TemplateClient.getFamilyList() exception:" + ce);
      }
      return familyList;   
    }
    /**
     * Only a GET request with a session yields a list, using the "value" parameter as the selected
     * family; otherwise the result is empty.
     */
    public static String getFamilyList(HttpServletRequest request, HttpServletResponse response) 
    {
      String familyList = "";
      Session session = getSession(request);
      if((session != null) && request.getMethod().equals("GET"))
      {
        String defaultValue = PortalClient.getStringParameter(request,response,"value");
        familyList = getFamilyList(session.getSite(), defaultValue);
      }
      return familyList;
    }
    
    public static DefaultFamilyPage getDefaultFamilyPage(HttpServletRequest request,
                                  HttpServletResponse response)
    {
      return (DefaultFamilyPage)HttpClient.getHttpPage(factory, request, response);
    }
  
    /**
     * Once the base class accepts the request, familyName becomes the "family" parameter when
     * "usefamily" is true and null otherwise. Null means no family is used, which
     * DefaultFamilyPage.useFamily reports as false.
     */
    protected boolean updateState(HttpServletRequest request, HttpServletResponse response)
    {
        trace("updateState()");
    
        if(!super.updateState(request, response))
          return false;
    
        boolean useFamily = HttpClient.getBooleanParameter(request, "usefamily");
        if(useFamily)
        {
            familyName = HttpClient.getStringParameter(request, "family");
        }
        else
        {
            familyName = null;
        }
        trace("familyName=" + familyName);
    
        return true;
    }
    
    
    protected boolean executeActions(HttpServletRequest request, 
		                             HttpServletResponse response )
    {
        try
        {
            int actionId = HttpClient.getActionId(request);
            switch(actionId)
            {
            // Stores familyName on the folder, null included, and then closes the client; any
            // other action id is handled by the base class.
            case ACTION_SET_FAMILY:
                {
                    trace("SetFamily=" + familyName);
                    defaultFamily.setFamily(familyName);
                    close();
                }
                return true;
            default:
                {
                    return super.executeActions(request, response);
                }
            }
        }
        catch(Exception e)
        {
            // The error is printed and shown through message, and true is still returned so the
            // request goes on to render a page.
            e.printStackTrace(ContentSystem.err);
            message = "General failure:" + e;
            return true;
        }
    }

    /**
     * The new page is kept only when the base class accepts it; it then carries the list, folder
     * name, family name and root flag.
     */
    protected boolean updatePage() 
    {
        trace("updatePage()");
        DefaultFamilyPage page = new DefaultFamilyPage(this);
    
        if(!super.updatePage(page))
          return false;
    
        trace("familyList=" + familyList);
        trace("folderName=" + folderName);
        trace("familyName=" + familyName);
    
        page.familyList = familyList;
        page.folderName = folderName;
        page.familyName = familyName;
        page.isRootFolder = isRootFolder;

        this.page = page;
        return true;
    }

    /**
     * Has an empty body, so every trace call in this class does nothing.
     */
    private void trace(String s)
    {
    }

    private DefaultFamily defaultFamily;
    private String familyName = "";
    private String familyList = "";
    private Folder folder = null;
    private String folderName = "";
    private boolean isRootFolder = false;
    /**
     * One factory is shared by all requests; it builds error pages and new clients.
     */
    private static final DefaultFamilyClientFactory factory = new DefaultFamilyClientFactory();

    protected static class DefaultFamilyClientFactory extends HttpClientFactory
    {
        public HttpPage createHttpPage(String message)
        {
            return new DefaultFamilyPage(message);
        }

        /**
         * The folder id is looked up in a Directory of the session's site. A request without "fid"
         * logs an error and throws a ContentRuntimeException.
         */
        public HttpClient createHttpClient(HttpServletRequest request, HttpServletResponse response)
            throws ContentException, DataException, DoesNotExistException, ContentSecurityException
        {
            Session session = super.getSession(request, response);
            Directory directory = new Directory(session.getSite());
            String folderId = request.getParameter("fid");
            Folder folder = null;
            if(folderId != null)
            {
                DirectoryFolder dirFolder = (DirectoryFolder) directory.getItem(folderId);
                folder = (Folder) dirFolder.getData();
                return new DefaultFamilyClient(new Application(session), folder);
            }
            else
            {
                ContentSystem.err.println("DefaultFamilyClient.getDefaultFamilyPage:fid=null");
                throw new ContentRuntimeException("Internal error, fid=null");
            }
        }
    }

    public final static int ACTION_SET_FAMILY = 100;
}
