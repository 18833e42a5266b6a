package com.lansadex.content.client.http;

/**
 * A <b>TemplatePage</b> object contains the data needed to populate the template page.
 * <p>
 * Most of the template page's functionality is inherited from its superclasses; it defines
 * template-specific data only.
 * 
 */
public class TemplatePage extends EditorPage
{

   /* package */TemplatePage(String message)
   {
      // A message-only page skips buildTypeKeyList, so typeKeys stays "".
      super(message);
   }

   /**
    * Constructs a new template page using information from the specified template client.
    * 
    * @param client
    *           The template client the template page is for.
    */
   /* package */TemplatePage(TemplateClient client)
   {
      super(client);
      this.buildTypeKeyList();
   }

   // Template attributes

   /**
    * Returns the folder path of the template as JavaScript statements.
    * 
    * @return The folder path of the template as JavaScript statements.
    */
   public String getPath()
   {
      // The text begins with a newline, followed by one AddPath(name,level) call per folder,
      // starting at level 0.
      return path;
   }

   /**
    * Returns the problems of the template as JavaScript statements.
    * 
    * @return The problems of the template as JavaScript statements.
    */
   public String getProblems()
   {
      return problems;
   }

   /**
    * Returns the number of problems of the template.
    * 
    * @return The number of problems of the template.
    */
   public int getProblemCount()
   {
      return problemCount;
   }

   /**
    * Returns the current edited name for the template.
    * 
    * @return The current edited name for the template.
    */
   public String getName()
   {
      return name;
   }

   /**
    * Returns the current edited publishing name for the template.
    * 
    * @return The current edited publishing name for the template.
    */
   public String getPublishingName()
   {
      return publishingName;
   }

   /**
    * Returns the name of the template's content type.
    * 
    * @return The name of the template's content type.
    */
   public String getTypeName()
   {
      return typeName;
   }

   /**
    * Returns the id of the template's content type.
    * 
    * @return The id of the template's content type.
    */
   public String getTypeId()
   {
      return typeId;
   }

   /**
    * Returns the id of the folder containing the template's content type.
    * 
    * @return The id of the folder containing the template's content type.
    */
   public String getTypeContainerId()
   {
      // Null, not "", when the template has no content type.
      return typeContainerId;
   }

   /**
    * Returns the id of the folder containing the template.
    * 
    * @return The id of the folder containing the template.
    */
   public String getContainerId()
   {
      return containerId;
   }

   /**
    * Returns <b>true</b> if the template is a complete page; <b>false</b> otherwise.
    * 
    * @return <b>true</b> if the template is a complete page; <b>false</b> otherwise.
    */
   public boolean isPublishable()
   {
      return publishable;
   }

   /**
    * Returns <b>true</b> if the template is searchable; <b>false</b> otherwise.
    * 
    * @return <b>true</b> if the template is searchable; <b>false</b> otherwise.
    */
   public boolean isSearchable()
   {
      return searchable;
   }

   /**
    * Returns the id of the template.
    * 
    * @return The id of the template.
    */
   public String getTemplateId()
   {
      return templateId;
   }

   /**
    * Returns the current edited text of the template.
    * 
    * @return The current edited text of the template.
    */
   public String getTemplateText()
   {
      return templateText;
   }

   /**
    * Returns the current edited extension.
    * 
    * @return The current edited extension.
    */
   public String getTemplateExtension()
   {
      return extension;
   }

   /**
    * Returns the current edited family.
    * 
    * @return The current edited family.
    */
   public String getTemplateFamily()
   {
      return family;
   }

   /**
    * Returns <b>true</b> if the user is allowed to select hidden folders.
    * <b>false</b> otherwise.
    * 
    * @return <b>true</b> if the user is allowed to select hidden folders; <b>
    *         false</b> otherwise.
    */
   public boolean permitHidden()
   {
      return permitHidden;
   }

   /**
    * Returns <b>true</b> if the template should be downloaded; <b>false</b> otherwise.
    * 
    * @return <b>true</b> if the template should be downloaded; <b>false</b> otherwise.
    */
   public boolean startDownload()
   {
      // True only on the render right after a download action.
      return download;
   }

   /**
    * Returns the related items for the template as a JavaScript statement.
    * 
    * @return The related items for the template as a JavaScript statement.
    */
   public String getRelatedItems()
   {
      // Holds RelatedItem(name,id,category) for items and RelatedPath(path,'item_<index>') for
      // paths, where index is the entry's position in the list.
      return relatedItems;
   }

   /**
    * Returns the number of related items for the template.
    * 
    * @return The number of related items for the template.
    */
   public int getRelatedItemCount()
   {
      // Counts both item and path entries.
      return relatedItemCount;
   }

   /**
    * Returns the available property list for the template as a JavaScript array.
    * 
    * @return The available property list for the template as a JavaScript array.
    */
   public String getPropertyList()
   {
      // A flat array alternating property name and type key; "[]" when there is no type or the
      // lookup failed.
      return propertyList;
   }

   /**
    * Returns the URL used for previewing the template.
    * 
    * @return The URL used for previewing the template.
    */
   public String getPreviewUrl()
   {
      // "" except on the render right after a preview action.
      return previewUrl;
   }

   /**
    * Returns the keys of the content system type dialog strings as a comma-delimited list.
    * 
    * @return The keys of the content system type dialog strings as a comma-delimited list.
    */
   public String getTypeKeys()
   {
      return typeKeys;
   }
   
   /**
    * Returns the character encoding of type name, description.
    * 
    * @return The character encoding.
    */
   public String getCharacterEncoding()
   {
      return characterEncoding;
   }

   // General class implementation

   /**
    * Builds a list of the content system type dialog strings as a comma-delimited list.
    */
   private void buildTypeKeyList()
   {
      typeKeys = "";
      typeKeys += "type.collection,";
      typeKeys += "type.date,";
      typeKeys += "type.file,";
      typeKeys += "type.image,";
      typeKeys += "type.integer,";
      typeKeys += "type.reference,";
      typeKeys += "type.real,";
      typeKeys += "type.text.long,";
      // Nine keys; only the last has no trailing comma, so the list splits cleanly on commas.
      typeKeys += "type.text.short";
   }

   // Fields

   String path = "";

   String problems = "";

   int problemCount = 0;

   String name = "";

   String publishingName = "";

   String typeName = "";

   /**
    * A message-only page reports a complete page and not searchable.
    */
   boolean publishable = true;

   boolean searchable = false;

   String typeId = "";

   String typeContainerId = "";

   String containerId = "";

   String templateId = "";

   String templateText = "";

   String extension = "";

   String family = "";

   boolean permitHidden = false;

   boolean download = false;

   String propertyList = "";

   String previewUrl = "";

   String relatedItems = "";

   int relatedItemCount = 0;

   String typeKeys = "";
   
   String characterEncoding = "";
   
   public final static int MAX_TEMPLATE_NAME = 30;
}
