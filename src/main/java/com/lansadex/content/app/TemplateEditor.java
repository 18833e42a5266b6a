package com.lansadex.content.app;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Family;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.TemplateSelectorByType;
import com.lansadex.content.data.TemplateToolbox;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataLockedException;
import com.lansadex.content.security.Permission;
import com.lansadex.content.security.error.ContentSecurityException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
* Allows you to edit the contents of a template. Holds the data that is
* being edited until you call updateTemplate().
*/
public class TemplateEditor extends Editor {

  private final Folder       container;          // folder for new template

  private       List         path;               // path of folders
  
  private final TemplateToolbox toolbox;            // toolbox for seearching templates

  private       ContentType  dataType;           // data type of published pages / check-in controls

  private       TemplateEdits    edits;              // workspace for data


  /**
  * Initialize data access to create a new template.
  */
  public TemplateEditor(Session session, Folder container, ContentType dataType) throws DataException,
                                                                                        DoesNotExistException,
                                                                                        ContentSecurityException {
    super(session);

    // Creating a template needs TEMPLATES permission on the target folder; without it the
    // constructor throws before any template object is made.
    session.getUser().checkPermission(container, Permission.TEMPLATES);

    toolbox = getSite().getTemplateToolbox();

    // Remember information that doesn't change when creating a new template.
    this.container = container;

    // Must run after container is set, since the path is built by walking up from it.
    initializePath();

    this.dataType = dataType;

    // Prepare new template object.
    data = toolbox.createTemplate();

    // Runs last because it reads both data and dataType, which are set just above.
    initializeEdits();
  }

  /**
  * Initialize data access to edit an existing template. (If you really know what you're doing.)
  */
  public TemplateEditor(Session session, Template template) throws DataException,
                                                                    DoesNotExistException {
    super(session);

    toolbox = getSite().getTemplateToolbox();

    // Remember information that doesn't change when editing a template.
    container = template.getContainer();
    initializePath();

    // Prepare existing template object.
    data = (Template)getUniqueObject(template);

    // Unlike the creating constructor, a missing permission does not throw here; it is recorded in
    // reasonCode and editing goes on read-only.
    if ( ! session.getUser().hasPermission((Folderable)data, Permission.TEMPLATES))
    {
      // no permission on the folder
      reasonCode = 1;
    }
    else
    {
      try
      {
        // Locks the template for this editor; if another user holds the lock, reasonCode and
        // reasonMessage record that and the editor is still built.
        data.edit();
      }
      catch (DataLockedException dataLockedEx)
      {
        // template is locked
        reasonCode = 0;
        reasonMessage = dataLockedEx.getMessage();
      }
      catch (ContentException ex)
      {
        // ignore
      }
    }
    // The type comes from the stored template, so later edits start from the saved association.
    dataType = (ContentType)((Template)data).getType();

    initializeEdits();
  }


  /**
  * Initialize path from template's container to the root folder. (Updates
  * the value of <code>path</code>)
  */
  private void initializePath() throws DataException {
    // With a null container the path stays empty but is still wrapped as unmodifiable, so getPath
    // never returns null.
    path = new ArrayList();
    if (container != null) {
      Folder folder = container;
      // Walks child to parent, so the list is reversed below to read root first; e.g. root/a/b is
      // collected as b, a, root.
      while (!folder.isRoot()) {
        path.add(folder);
        folder = folder.getContainer();
      }

      // Don't forget the root folder.
      path.add(folder);

      // Full path from root to container.
      Collections.reverse(path);
    }
    // Callers receive this list directly, so wrapping it keeps them from altering the editor's
    // path.
    path = Collections.unmodifiableList(path);
  }

  /**
  * Initialize editing workspace with values from template.
  */
  private void initializeEdits() throws DataException {
    Template template = (Template)data;

    edits = new TemplateEdits();
    edits.name           = template.getName();
    edits.publishingName = template.getTarget();
    edits.text           = template.getText();
    edits.extension      = template.getExtension();
    List families        = template.getFamilyList();

    // An empty string, not null, means "no family", matching the check in updateTemplate.
    if ( families == null || families.size() < 1 ) {
      edits.family = "";
    }
    else
    {
      //note: only the first family is used
      Family family = (Family)families.get( 0 );
      edits.family = family.getFamilyName();
    }

    edits.completePage   = template.isCompletePage();
    edits.searchable     = template.isSearchable();
    // Only the first 10 problems are gathered.
    edits.problems       = template.getProblems(10);

    if (dataType != null) {
      // Reloads the type so the workspace holds its current state rather than a cached one.
      dataType.refresh();
    }

    edits.type = dataType;

    Set related = template.getRelatedItems();
    if (related != null) {
      edits.relatedItems = new ArrayList(related);
      // Related items are kept sorted by name; addRelatedItem re-sorts to keep this order.
      Collections.sort(edits.relatedItems, new RelatedItemComparator());
    }
    else {
      edits.relatedItems = new ArrayList();
    }
  }

  /**
  * The folder that the template will be created in.
  */
  public synchronized Folder getContainer() {
    return container;
  }

  /**
  * The path from the root folder to the folder where the template will be created.
  *
  * @return an unmodifialble List of Folder objects.
  */
  public synchronized List getPath() {
    return path;
  }


  /**
  * Get the current edits.
  */
  public synchronized TemplateEdits getEdits() {
    // Returns a copy so callers cannot change the workspace without going through updateEdits.
    return (TemplateEdits)edits.clone();
  }

  /**
  * Update the editing workspace.
  */
  public synchronized void updateEdits(TemplateEdits edits) {
    // Stores a copy so later changes to the caller's object do not leak into the workspace.
    this.edits = (TemplateEdits)edits.clone();
  }

  /**
  * Reset edits to last-saved values.
  */
  public synchronized void cancelEdits() throws DataException {
    initializeEdits();
  }

  /**
  * Apply the edits to the given template.
  */
  public synchronized void updateTemplate(Template template, boolean compiling)
    throws DataException,
           ContentException,
           DoesNotExistException,
           TemplateDuplicateTypeException
  {
    template.setName(edits.name);

    template.setText(edits.text);

    template.setExtension(edits.extension);

    template.setTarget(edits.publishingName);

    // TODO: check that there's only one family

    ArrayList families = new ArrayList();
    // Only one family is ever applied; an empty or null name clears the family list.
    if ((edits.family != null) && !edits.family.equals("")) {
      families.add(toolbox.getFamily(edits.family));
    }
    template.setFamilyList(families);

    // Compiling and previewing skip completePage, searchable and the duplicate-type check, so a
    // draft can be tried without those rules.
    if ( ! compiling)
    {
      template.setCompletePage(edits.completePage);

      // if we have a complete page with an excluded type, we have a problem
      if (edits.completePage)
      {
        // The file type is found as the publisher finds it: from publishing name (only when no type
        // is set), else extension (only when it starts with '.'), else template name; e.g.
        // "page.html" gives "html".
        String type = null;
        if (edits.type == null && edits.publishingName != null && ! edits.publishingName.equals(""))
        {
          // a page of its own is published under its publishing name first
          int index = edits.publishingName.lastIndexOf('.');
          // A name with no dot leaves type null so the next source is tried.
          if (index != - 1)
          {
            type = edits.publishingName.substring(index + 1);
          }
        }

        // next place to check is the extension
        if (type == null && edits.extension != null &&
             ! edits.extension.equals("") &&
            edits.extension.charAt(0) == '.')
        {
          // as long as the extension begins with a period, we can strip it as normal
          // -- we also don't  support index.4.html
          type = edits.extension.substring(1);
        }

        if (type == null)
        {
          // last place to check is the template name
          int index = edits.name.lastIndexOf('.');
          if (index != - 1)
          {
            type = edits.name.substring(index + 1);
          }
        }

        // If no type can be found, the searchable check is skipped.
        if (type != null)
        {
          // do we have a restricted type?
          if (edits.searchable && ContentSystem.excludeExtensionFromIndexingProperty(type))
          {
            // A searchable complete page whose extension is excluded from indexing is refused
            // before searchable is saved.
            throw new ContentException("TemplateEditor", "TemplateSearchableWithExcludedExtension");
          }
        }
      }

      template.setSearchable(edits.searchable);
    }

    // Only one template may be bound to a content type; any other template already selected for it
    // raises the duplicate error.
    if (edits.type != null && ! compiling) {
      TemplateSelectorByType selector = new TemplateSelectorByType(edits.type);

      Iterator templates = toolbox.getTemplatesSelected(selector);
      while (templates.hasNext()) {
        Template match = (Template)templates.next();
        // The template itself matches its own type, so it is skipped by id.
        if (!match.equalIds(template)) {
          throw new TemplateDuplicateTypeException("", match);
        }
      }
    }

    dataType = edits.type;
    template.setType(dataType);

    template.setContainer(container);

    // Set related items.
    template.setRelatedItems(new HashSet(edits.relatedItems));

    // Refreshes the reported problems from the template after the edits are applied.
    edits.problems = template.getProblems(10);
  }

  public void compile() throws DataException,
                               ContentException,
                               DoesNotExistException
  {
    Template template = toolbox.createTemplate();
    try
    {
      // Compiling applies the edits to a throwaway template only to surface content errors; it is
      // always cancelled afterwards.
      updateTemplate(template, true);
    }
    catch (TemplateDuplicateTypeException tdte)
    {
      // Duplicate type cannot occur while compiling, since that check is skipped; it is caught
      // only to satisfy the signature.
      return;
    }
    finally
    {
      template.cancel();
    }
  }


  /**
  * Add a related item. (Object type can be either a Publishable or a String.)
  */
  public void addRelatedItem(Object object) {
    // Only Publishable and String items are accepted, as the comparator reads names from these.
    if (!(object instanceof Publishable) && !(object instanceof String)) {
      throw new IllegalArgumentException("TemplateEditor.addRelatedItem(Object): invalid object - " + object.getClass().getName());
    }

    // Duplicates are ignored so each related item appears once.
    if (!edits.relatedItems.contains(object)) {
      edits.relatedItems.add(object);
      Collections.sort(edits.relatedItems, new RelatedItemComparator());
    }
  }

  /**
  * Remove a related item.
  */
  public boolean removeRelatedItem(Object object) {
    return edits.relatedItems.remove(object);
  }

  /**
  * Remove a list of related items.
  */
  public void removeRelatedItems(List relatedItems) {
    Iterator iter = relatedItems.iterator();
    while (iter.hasNext()) {
      edits.relatedItems.remove(iter.next());
    }
  }

  /**
  * Publish the public version of this template. This does not affect
  * the edits or the template.
  */
  public void publish() throws ContentSecurityException, ContentException {
    ((Template)data).publish(ContentSystem.out);
  }

  /**
  * Create a template based on editor data. Generate a preview of
  * the template. Do not save the template.<br>
  * The template is cancelled before returning.
  */
  public String preview() {
    Template template = null;
    String url = "";
    try {
      template = toolbox.createTemplate();

      // Applied with compiling set, so a preview never fails on type conflicts or searchability
      // rules.
      updateTemplate(template, true);

      url = template.preview(ContentSystem.out).toString();
    }
    catch (ContentException ce) {
      // Ignore. Return url = ""
    }
    finally {
      if (template != null) {
        try {
        	template.cancel();
        } catch ( DataException ignored ) {}
      }
    }
    return url;
  }

  /**
  * Commit changes to the template to the database.
  */
  public synchronized void saveEdits() throws DataException,
                                              ContentException,
                                              DoesNotExistException,
                                              TemplateDuplicateTypeException {
    // Editing must still be allowed (lock held) before the stored template is changed.
    confirmEditing();

    updateTemplate((Template)data, false);
    save();
  }


  /**
   * Orders Strings by their own value and other items by their name.
   */
  private class RelatedItemComparator implements Comparator {
    public int compare(Object o1, Object o2) {
      String s1;
      String s2;
      try {
        if (o1 instanceof String) {
          s1 = (String)o1;
        }
        else {
          s1 = ((Nameable)o1).getName();
        }

        if (o2 instanceof String) {
          s2 = (String)o2;
        }
        else {
          s2 = ((Nameable)o2).getName();
        }
      }
      catch (DataException e) {
        // A failed name lookup counts the two items as equal instead of stopping the sort.
        return 0;
      }
      return s1.compareTo(s2);
    }
  }

}
