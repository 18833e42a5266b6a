package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.Session;
import com.lansadex.content.app.TemplateDuplicateTypeException;
import com.lansadex.content.app.TemplateEditor;
import com.lansadex.content.app.TemplateEdits;
import com.lansadex.content.app.directory.DirectoryCategory;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.StructuredType;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataItemIdNotFoundException;
import com.lansadex.content.security.Permission;
import com.lansadex.content.security.error.ContentSecurityException;
import com.lansadex.content.template.TemplateProblem;
import com.lansadex.util.Span;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A <b>TemplateClient</b> object is used by the template page to arbitrate between
 * the template page and the template editor.
 * <p>
 * The template client is responsible for translating user actions on the template page into actions
 * on the template editor, then converting the results back into information that the template page
 * can understand (and vice versa). Most of the template client's functionality is inherited from
 * its superclasses; it defines template-specific data and actions.
 * 
 */

public class TemplateClient extends EditorClient
{

   /**
    * Constructs a new template client for editing a new template in the
    * specified folder, and of the specified (possibly <b>null</b>) content type.
    * 
    * @param session
    *           The requesting user's session.
    * @param container
    *           The folder where the new template will reside.
    * @param type
    *           The new template's content type; <b>null</b> if undefined.
    * @throws com.lansadex.content.data.error.DataException
    *            When retrieval of content system information fails.
    * @throws com.lansadex.content.DoesNotExistException
    *            When the folder or content type does not exist.
    * @throws com.lansadex.content.security.error.ContentSecurityException
    *            When the user does not have permission to create templates in the folder.
    */

   private TemplateClient(Session session,
                          Folder container,
                          ContentType type)
      throws DataException, DoesNotExistException, ContentSecurityException
   {
      super(new TemplateEditor(session,container,type));
      editor = (TemplateEditor)application;
      oldText = ((TemplateEditor)editor).getEdits().text;
      permitHidden = session.getUser().hasPermission(container,Permission.HIDDEN_FOLDERS);
      download = false;
   }

   /**
    * Constructs a new template client for editing the specified existing template.
    * 
    * @param session
    *           The requesting user's session.
    * @param template
    *           The template to be edited.
    * @throws com.lansadex.content.data.error.DataException
    *            When retrieval of content system information fails.
    * @throws com.lansadex.content.DoesNotExistException
    *            When the template does not exist.
    * @throws com.lansadex.content.security.error.ContentSecurityException
    *            When the user does not have permission to edit the template.
    */

   private TemplateClient(Session session,
                          Template template)
      throws DataException, DoesNotExistException, ContentSecurityException
   {
      this(new TemplateEditor(session,template));
      // The hidden-folder permission is checked against the existing template's own folder.
      permitHidden = session.getUser().hasPermission(((TemplateEditor)editor).getContainer(),
                                                     Permission.HIDDEN_FOLDERS);
   }

   /**
    * Constructs a new template client for the specified template editor.
    * 
    * @param templateEditor
    *           The template editor to wrap.
    */

   /* package */TemplateClient(TemplateEditor templateEditor)
   {
      super(templateEditor);
      // Seeding oldText with the editor's current reference makes the first updateState accept the
      // submitted text.
      oldText = ((TemplateEditor)editor).getEdits().text;
      download = false;
   }

   /**
    * Helper method that gets the template page for the specified Http request and response pair.
    * 
    * @param request
    *           Request that triggered the page to be loaded.
    * @param response
    *           Response that may be used to write to the page.
    * @return The template page for the specified request and response pair.
    */

   public static TemplatePage getTemplatePage(HttpServletRequest request,
                                              HttpServletResponse response)
   {
      return (TemplatePage)PortalClient.getHttpPage(factory,request,response);
   }

   // General client implementation

   protected boolean updateState(HttpServletRequest request,
                                 HttpServletResponse response)
   {
      if (!super.updateState(request,response))
        return false; // superclass has failed
      // Nothing to read from the form when editing neither is active nor was active on the
      // previous request.
      if (!editor.amEditing() && !wasEditing)
        return true;
      TemplateEdits edits = new TemplateEdits();
      TemplateEdits oldEdits = ((TemplateEditor)editor).getEdits();
      edits.name = PortalClient.getStringParameter(request,"templatename");
      edits.publishingName = PortalClient.getStringParameter(request,"publishname");
      // Take the submitted text only if the editor's text has not been replaced since the last request
      if (oldEdits.text == oldText)
        {
          String changed_string = request.getParameter("changed");
          // A missing "changed" parameter counts as false.
          changed = changed_string == null ? false : changed_string.equals("true");
          edits.text = PortalClient.getStringParameter(request,"templatetext");
        }
      else
        {
          // The editor's text was replaced since the page was drawn, so the submitted text is
          // stale. Keep the editor's text and mark the page as changed.
          edits.text = oldEdits.text;
          changed = true;
        }
      // Remember this exact String reference so the next request can tell whether the editor
      // replaced the text in between.
      oldText = edits.text;
      edits.extension = request.getParameter("ext");
      edits.family = request.getParameter("fam");
      edits.completePage = request.getParameter("pub").equals("true");
      edits.searchable = !getBooleanParameter(request,"excludesearch");
      // This is the editor's own list object, so the set calls below change the current related
      // items in place, before updateEdits runs.
      edits.relatedItems = oldEdits.relatedItems;
      int length = edits.relatedItems.size();
      for (int i = 0; i < length; i++)
        {
          // "item_<i>" names position i in relatedItems, matching the names updatePage emits for
          // path entries. A missing parameter leaves that entry as it was.
          String path = PortalClient.getStringParameter(request,"item_" + i);
          if (path != null)
            edits.relatedItems.set(i,path);
        }
      String typeId = request.getParameter("ctid");
      try
        {
          if (typeId.equals(""))
            edits.type = null;
          else
            edits.type = (ContentType)editor.getUniqueObject(typeId);
        }
      catch (DataItemIdNotFoundException e)
        {
          edits.type = null;
        }
      catch (DataException e)
        {
          throw new ContentRuntimeException(
              "com.lansadex.content.client.http.TemplateClient.updateState(HttpServletRequest,HttpServletResponse): "
                  + "Unexpected exception: " + e);
        }
      edits.problems = oldEdits.problems;
      ((TemplateEditor)editor).updateEdits(edits);
      return true;
   }

   protected boolean executeActions(HttpServletRequest request,
                                    HttpServletResponse response)
   {
      int actionId = getActionId(request);
      try 
        {
          // The lock is re-checked only for real actions (id 0 means none) on a page that was
          // editing.
          if (actionId != 0 && wasEditing)
            {
              // Make sure that we still have the editing lock
              editor.confirmEditing();              
            }
            
          switch (actionId)
            {
            case ACTION_SAVE:
            case ACTION_SAVE_AND_CLOSE:
              boolean hasProblems = doSaveEdits();
              if (actionId == ACTION_SAVE_AND_CLOSE)
                if (hasProblems)
                  {
                    message = StringResource.get("TemplateSaveAndCloseWithProblems");
                    return true;
                  }
                else
                  close();
              return true;
            case ACTION_CANCEL:
              ((TemplateEditor)editor).cancelEdits();
              // Re-seed oldText with the restored text so the next updateState takes the submitted
              // text again instead of treating the cancel as a replacement.
              oldText = ((TemplateEditor)editor).getEdits().text;
              changed = false;
              return true;
            case ACTION_COMPILE:
              ((TemplateEditor)editor).compile();
              return true;
            case ACTION_ADD_RELATED_ITEMS:
              // Add all of the related items, which are passed as a semicolon-delimited list
              // of item ids. We split them up and then add them one at a time.
              String param0 = request.getParameter("param0");
              StringTokenizer params = new StringTokenizer(param0,";");
              // StringTokenizer skips empty tokens, so "a;;b" adds two items and an empty value
              // adds none.
              while (params.hasMoreTokens())
                {
                  String param = params.nextToken();
                  Object related = getRelatedFromString(param);
                  ((TemplateEditor)editor).addRelatedItem(related);
                }
              return true;
            case ACTION_REMOVE_RELATED:
              // Remove the related item passed into the method
              param0 = request.getParameter("param0");
              Object related = getRelatedFromString(param0);
              ((TemplateEditor)editor).removeRelatedItem(related);
              return true;
            case ACTION_REMOVE_RELATED_ITEMS:
              // Remove all of the selected related items, which are passed as the values
              // of the selectrelated parameter.
              String[] selected = request.getParameterValues("selectrelated");
              // With nothing selected the list and the changed flag are left alone.
              if (selected != null)
                {
                  int length = selected.length;
                  ArrayList list = new ArrayList(length);
                  for (int i = 0; i < length; i++)
                    list.add(getRelatedFromString(selected[i]));
                  ((TemplateEditor)editor).removeRelatedItems(list);
                  changed = true;
                  return true;
                }
              return true;
            case ACTION_PREVIEW:
              previewUrl = ((TemplateEditor)editor).preview();
              return true;
            case ACTION_PUBLISH:
              hasProblems = doSaveEdits();
              // Publishing happens only after a save that produced no problems. A save with
              // problems is still kept.
              if (hasProblems)
                {
                  message = StringResource.get("TemplateNotPublishedDueToProblems");
                  return true;
                }
              else
                ((TemplateEditor)editor).publish();
              return true;
            case ACTION_DOWNLOAD:
              download = true;
              return true;
            default:
              return super.executeActions(request,response);
            }
        }
      catch (DataException e)
        {
          // This is a special throwable: user level info in the message
          if (e.hasUserMessage())
            {
              message = e.getMessage();
              return true;
            }
          message = StringResource.get("TemplateGeneralFailure");
          return true;
        }
      catch (TemplateDuplicateTypeException e)
        {
          String templName;
          String name;
          try
            {
              templName = e.getTemplate().getName();
              name = ((TemplateEditor)editor).getEdits().type.getName();
            }
          catch (DataException f)
            {
              templName = "UnknownTemplate";
              name = "UnknownTemplate";
            }
          // The resource text receives the type name first and the conflicting template's name
          // second.
          Object params[] = new Object[]{name,templName};
          message = StringResource.get("TemplateDuplicateType",params);
          return true;
        }
      catch (ContentException e)
        {
          if (e.hasUserMessage())
            {
              message = e.getMessage();
              return true;
            }
          message = StringResource.get("TemplateGeneralFailure");
          return true;
        }
      catch (Exception e)
        {
          e.printStackTrace(ContentSystem.err);
          message = StringResource.get("TemplateGeneralFailure");
          return true;
        }
   }

   private Object getRelatedFromString(String str)
      throws DataException
   {
      Site site = session.getSite();
      Object related = null;
      try
        {
          related = (Publishable)site.getUniqueObject(site.makeUniqueId(str));
        }
      catch (IllegalArgumentException e)
        {
          // Not an id: either a reference to an existing related path or a path itself
          if (str.startsWith("item_"))
            {
              // The 5 skips the "item_" prefix: "item_3" returns whatever is at index 3 of the
              // current related items, so removal gets the same object that is already in the
              // list.
              int index = Integer.parseInt(str.substring(5));
              related = ((TemplateEditor)editor).getEdits().relatedItems.get(index);
            }
          else
            related = str;
        }
      return related;
   }

   private boolean doSaveEdits()
      throws ContentException
   {
      ((TemplateEditor)editor).saveEdits();
      saved = true;
      changed = false;
      TemplateEdits edits = ((TemplateEditor)editor).getEdits();
      // True means the save completed but the template still has problems.
      return edits.problems.size() > 0;
   }

   protected boolean updatePage()
   {
      return updatePage(new TemplatePage(this));
   }

   protected boolean updatePage(TemplatePage page)
   {
      try 
        {
          if (!super.updatePage(page))
            return false;
          page.path = "\n";
          Iterator path = ((TemplateEditor)editor).getPath().iterator();
          int level = 0;
          while (path.hasNext())
            {
              Folder folder = (Folder)path.next();
              // For folders A then B this yields AddPath(A,0);AddPath(B,1); with each name passed
              // through createJSString.
              page.path += "AddPath(" + JavaScript.createJSString(folder.getName()) + "," + (level++)
                  + ");";
            }
          TemplateEdits edits = ((TemplateEditor)editor).getEdits();
          page.name = edits.name;
          page.publishingName = edits.publishingName == null ? "" : edits.publishingName;
          page.templateText = edits.text;
          page.extension = edits.extension == null ? "" : edits.extension;
          page.family = edits.family == null ? "" : edits.family;
          page.publishable = edits.completePage;
          page.searchable = edits.searchable;
          if (edits.problems != null)
            {
              page.problemCount = edits.problems.size();
              page.problems = "";
              Iterator iter = edits.problems.iterator();
              while (iter.hasNext())
                {
                  TemplateProblem problem = (TemplateProblem)iter.next();
                  Span span = problem.getSpan();
                  // The message key is the problem key plus ".description.line".
                  String msg = StringResource.get(problem.getKey() + ".description.line");
                  int line = getLineNumber(edits.text,span.getBeginIndex());
                  page.problems += "AddProblem(" + line + ", " + JavaScript.createJSString(msg)
                      + ", " + problem.getSeverity() + ", " + span.getBeginIndex() + ", "
                      + span.getEndIndex() + ");";
                }
            }
          Folder container = ((TemplateEditor)editor).getContainer();
          page.containerId = container.getUniqueId().uniqueString();
          page.templateId = editor.getId();
          page.typeId = edits.type != null ? edits.type.getUniqueId().uniqueString() : "";
          // Unlike the other type fields, this stays null, not "", when no type is set.
          page.typeContainerId = null;
          if (edits.type != null)
            page.typeContainerId = edits.type.getContainer().getUniqueId().uniqueString();
          page.typeName = edits.type != null ? edits.type.getName() : "";
          StringBuffer relatedItems = new StringBuffer();
          Iterator related = edits.relatedItems.iterator();
          int count = 0;
          while (related.hasNext())
            {
              Object obj = related.next();
              if (obj instanceof Publishable)
                {
                  count++;
                  Publishable item = (Publishable)obj;
                  relatedItems.append("RelatedItem(")
                              .append(JavaScript.createJSString(item.getName())).append(",")
                              .append(JavaScript.createJSString(item.getUniqueId().uniqueString()))
                              .append(",").append(DirectoryCategory.getCategory(item)).append(");");
                }
              else if (obj instanceof String)
                {
                  relatedItems.append("RelatedPath(")
                              .append(JavaScript.createJSString((String)obj)).append(",")
                              .append("'item_").append(count).append('\'').append(");");
                  count++;
                }
            }
          page.relatedItems = relatedItems.toString();
          // Counts only Publishable and String entries; other objects in the list are neither
          // rendered nor counted.
          page.relatedItemCount = count;
          page.propertyList = getJavaScriptPropertyList(edits.type);
          page.previewUrl = previewUrl == null ? "" : previewUrl;
          // The preview URL is shown once; later renders get "" until another preview action.
          previewUrl = null;
          page.permitHidden = permitHidden;
          page.download = download;
          // The download request is consumed by this render, so the page triggers it only once.
          download = false;
          page.characterEncoding = "UTF-8";
          this.page = page;
          return true;
        }
      catch (DataException e)
        {
          throw new ContentRuntimeException(
              "com.lansadex.content.client.http.TemplateClient.updatePage(): " + "Unexpected exception: " + e);
        }
   }

   // JavaScript property list

   public String getJavaScriptPropertyList(ContentType type)
   {
      if (type != null)
        {
          try
            {
              List propList = type.getPropertyList();
              // The capacity is an estimate of 50 characters per property. The result is a flat
              // array alternating name and type key, e.g. two properties give [n1,k1,n2,k2].
              StringBuffer list = new StringBuffer(propList.size() * 50);
              list.append('['); // start array
              Iterator it = propList.iterator();
              while (it.hasNext())
                {
                  StructuredType.Property prop = (StructuredType.Property)it.next();
                  JavaScript.createJSString(prop.getName(),list);
                  list.append(",");
                  JavaScript.createJSString(prop.getPropertyType().getTypeKey(),list);
                  // The comma is written only between pairs, so there is no trailing comma before
                  // ']'.
                  if (it.hasNext())
                    {
                      list.append(",");
                    }
                }
              list.append(']'); // end array
              return list.toString();
            }
          catch (DataException e)
            {
              ContentSystem.err
                           .println("TemplateEditor: Error retrieving properties from content definition");
              e.printStackTrace(ContentSystem.err);
              // A lookup failure yields an empty array so the page still renders.
              return "[]";
            }
        }
      else
        return "[]";
   }

   // Helpers

   private int getLineNumber(String text,
                             int begin)
   {
      int line = 1;
      // Lines are 1-based, and only newlines before begin count. For "ab\ncd", begin 3 gives 2,
      // while begin 2 (the newline itself) gives 1. Zero or negative begin gives 1.
      int lastIndex = -1;
      while ((lastIndex = text.indexOf('\n',lastIndex + 1)) != -1 && lastIndex < begin)
        line++;
      return line;
   }

   // Client factory

   protected static class TemplateClientFactory extends PortalClientFactory
   {

      public com.lansadex.content.client.http.HttpPage createHttpPage(String message)
      {
         return new TemplatePage(message);
      }

      public boolean forceRefresh()
      {
         return true;
      }

      public com.lansadex.content.client.http.HttpClient createHttpClient(HttpServletRequest request,
                                             HttpServletResponse response)
         throws ContentException, DataException, DoesNotExistException,
             ContentSecurityException
      {
         Session session = getSession(request,response);
         Site site = session.getSite();
         TemplateClient client;
         String templateId = request.getParameter("tid");
         if (templateId != null)
           {
             // edit an existing template
             Template template = (Template)site.getUniqueObject(site.makeUniqueId(templateId));
             // The client is returned even when editing is refused; the message tells the page
             // why.
             client = new TemplateClient(session,template);
             if (!client.editor.amEditing())
               {
                 client.message = "";
                 client.messageType = 3;
                 switch (client.editor.getNotEditingReason())
                   {
                   // Reason 0 shows the editor's own message, reason 1 a permission text, and any
                   // other value a generic text.
                   case 0:
                     client.message= client.editor.getNotEditingMessage();
                     break;
                   case 1:
                     client.message = StringResource.get("TemplatePermissionDenied");
                     break;
                   default:
                     client.message = StringResource.get("TemplateNotEditing");
                     break;
                   }
               }
           }
         else
           {
             // create a new template
             String containerId = request.getParameter("fid");
             String typeId = request.getParameter("ctid");
             Folder container = (Folder)site.getUniqueObject(site.makeUniqueId(containerId));
             ContentType contentType = null;
             if (typeId != null)
               {
                 contentType = (ContentType)site.getUniqueObject(site.makeUniqueId(typeId));
               }
             client = new TemplateClient(session,container,contentType);
           }
         return client;
      }
   }

   // Fields

   protected boolean permitHidden;

   protected boolean download;

   protected String oldText;

   /**
    * Starts as "", becomes null after each render, and is mapped back to "" when the page is
    * filled.
    */
   protected String previewUrl = "";

   // FACTORIES

   private static final TemplateClientFactory factory = new TemplateClientFactory();

   // ACTION IDS

   public static final int ACTION_SAVE = 100;

   public static final int ACTION_CANCEL = 101;

   public static final int ACTION_COMPILE = 102;

   public static final int ACTION_DOWNLOAD = 103;

   public static final int ACTION_SAVE_AND_CLOSE = 104;

   public static final int ACTION_ADD_RELATED_ITEMS = 105;

   public static final int ACTION_REMOVE_RELATED = 106;
   
   public static final int ACTION_REMOVE_RELATED_ITEMS = 107;

   public static final int ACTION_PREVIEW = 108;

   public static final int ACTION_PUBLISH = 109;

}
