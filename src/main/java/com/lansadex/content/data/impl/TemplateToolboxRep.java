/*
 * Provides the database-backed template toolbox for a site: it creates templates, lists them (all,
 * filtered by a selector, or sorted by a comparator), collects their families, and runs data
 * migrations during class upgrade. Every listing call builds fresh RdbiTemplate wrappers from ids
 * fetched through the site's RdbmsApi, issuing one template select per id. The upgrade path walks
 * the folder tree from the root, rewriting tag prefixes in template text and moving related-item
 * sets from content items onto the first template listed for each item's type. A keyed attribute
 * on the definitions folder records that the related-item step has run.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ImplementationManager;
import com.lansadex.content.StringResource;
import com.lansadex.content.data.AttributeKeys;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.Family;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.TemplateComparator;
import com.lansadex.content.data.TemplateSelector;
import com.lansadex.content.data.TemplateSelectorByType;
import com.lansadex.content.data.TemplateToolbox;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.DbTemplate;
import com.lansadex.content.rdbms.Rdbms;
import com.lansadex.content.rdbms.RdbmsApi;
import com.lansadex.content.rdbms.RdbmsSchemaStatus;
import com.lansadex.content.template.TemplateProblem;
import com.lansadex.content.template.TemplateUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.regexp.RE;

class TemplateToolboxRep extends AbstractToolboxRep implements TemplateToolbox {

   private static final Log   LOG = LogFactory.getLog( TemplateToolboxRep.class );

   /**
    * Resolved once in the constructor and used only to list template languages.
    */
   private TemplateUtilities  templateUtil;


   public TemplateToolboxRep( RdbiSiteRep site ) {

      super( site );

      // A missing TemplateUtilities implementation is turned into an unchecked exception, so no
      // instance can exist with a null templateUtil.
      try {
         this.templateUtil = (TemplateUtilities) ImplementationManager
               .getImplementationFor( TemplateUtilities.class );
      }
      catch ( ImplementationManager.NotConfiguredException e ) {
         throw new ContentRuntimeException( "Template utilities improperly configured: " + e );
      }

   }


   protected void        doClassInitialization() {}


   /**
    * A startupVersion of 0 is excluded from both migrations, so they only run when an existing
    * schema older than 54 is started.
    */
   protected void        doClassUpgrade() throws DataException {
      RdbmsSchemaStatus schemaStatus = Rdbms.getSchemaStatus();

      // Need to upgrade templates when upgrading from any version smaller than 54.
      if ( schemaStatus.startupVersion > 0 && schemaStatus.startupVersion < 54 )
         upgradeHabladorTemplates( site.getRootFolder() );

      // Related item fields are moved from content items to their default templates.
      // The version marker on the system folder (id 30) keeps this from running again.
      Folder sysFolder = new RdbiFolder( site, RdbmsApi.SystemIds.DEFINITIONS_FOLDER );
      Integer version = (Integer)sysFolder.getKeyedAttribute( "RelatedItemVersion" );

      // The marker is written even when the version check skips the migration, so a schema created
      // at 54 or later never runs it on a later startup either.
      if ( version == null ) {
         if ( schemaStatus.startupVersion > 0 && schemaStatus.startupVersion < 54 )
            updateRelatedItemPublishing( site.getRootFolder() );

         try {
            sysFolder.edit();
            sysFolder.setKeyedAttribute( "RelatedItemVersion", new Integer( 1 ) );
            sysFolder.save();
         }
         catch ( DataException e ) {
            LOG.error( "Error saving RelatedItemVersion to system folder.", e );
         }
         finally {
            try {
               // Runs after a successful save as well as after a failed edit or save, closing the
               // edit session; its own failure is swallowed so upgrade continues.
               sysFolder.cancel();
            }
            catch ( DataException e ) {
               // ignore
            }
         }
      }
   }


   /**
    * Recurses depth-first through every subfolder; a failure on one template is logged and only
    * that template is skipped, so the walk keeps going.
    */
   private void            upgradeHabladorTemplates( Folder folder ) throws DataException {
      Iterator folderIter = folder.getContents();

      while ( folderIter.hasNext() ) {
         Object o = folderIter.next();

         if ( o instanceof Folder ) {
            final Folder subfolder = (Folder) o;
            upgradeHabladorTemplates( subfolder );
         }
         else if ( o instanceof Template ) {
            Template template = (Template) o;

            try {
               LOG.info( "Updating template: \"" + template.getPathName( "/" ) + '"' );
               template.edit();
               String text = template.getText();

               // The plain and upper-case passes keep the case of the prefix, and the
               // case-independent pass then catches mixed case, e.g. "< Hps:" becomes "<pcs:".
               // Leading whitespace after "<" is dropped each time.
               text = ( new RE( "<\\s*hps:" ) ).subst( text, "<pcs:" );
               text = ( new RE( "<\\s*HPS:" ) ).subst( text, "<PCS:" );
               text = ( new RE( "<\\s*hps:", RE.MATCH_CASEINDEPENDENT ) ).subst( text, "<pcs:" );

               // The same three passes for closing tags, e.g. "</ HPS:" becomes "</PCS:".
               text = ( new RE( "</\\s*hps:" ) ).subst( text, "</pcs:" );
               text = ( new RE( "</\\s*HPS:" ) ).subst( text, "</PCS:" );
               text = ( new RE( "</\\s*hps:", RE.MATCH_CASEINDEPENDENT ) ).subst( text, "</pcs:" );

               template.setText( text );

               //-- check syntax for some errors
               Collection probs = template.getProblems( 10 );
               // Problems are only logged with their span and the matching slice of text; the
               // template is saved whether or not any are found.
               for ( Iterator iter = probs.iterator(); iter.hasNext(); ) {
                  TemplateProblem tproblem = (TemplateProblem) iter.next();
                  LOG.info( StringResource.get( tproblem.getKey() + ".description.param" ) + "\t=> " + tproblem.getSpan() + "\t=> "
                        + tproblem.getSpan().ofString( text ) );
               }

               template.save();
               template.cancel();
            }
            catch ( Throwable e ) {
               // Throwable is caught so even runtime errors leave the walk running; the template
               // is cancelled only if it is still open for editing.
               LOG.info( e.getMessage(), e );
               try {
                  if ( template.amEditing() ) {
                     template.cancel();
                  }
               }
               catch ( Throwable ee ) {
                  LOG.info( ee.getMessage(), ee );
               }
            }
         }
      }
   }


   /**
    * Recurses through every subfolder; each content item that carries a related-items set is
    * processed on its own, so a failure on one item does not stop the others. A DataException
    * while listing a folder ends the whole walk and is logged at the top level.
    */
   private void            updateRelatedItemPublishing( Folder ancestor ) {

      try {
         Iterator folderIter = ancestor.getContents();
         for ( ; folderIter.hasNext(); ) {
            Object o = folderIter.next();

            if ( o instanceof Folder ) {
               final Folder folder = (Folder) o;
               updateRelatedItemPublishing( folder );
            }
            else if ( o instanceof ContentItem ) {
               // handle each ContentItem: check to see if it has related item fields
               ContentItem item = (ContentItem) o;
               // Items without the attribute are left untouched.
               Set relatedIds = (Set)item.getKeyedAttribute( AttributeKeys.RELATED_ITEMS );
               if ( relatedIds == null )
                  continue;

               // determine a default template for this item
               Template dfltTempl = null;
               try {
                  // The first id returned for the item's type is used as the default; if the type
                  // has no templates or the lookup fails, no template is changed.
                  @SuppressWarnings("unchecked") List<Template> templates = (List<Template>)getTemplateListByType( (RdbiContentType)item.getType() );
                  if ( templates.size() > 0 )
                     dfltTempl = templates.get( 0 );
               }
               catch ( DataException e ) {
                  // no default template
               }

               // now try to save the related item data to a template
               if ( dfltTempl != null ) {
                  try {
                     dfltTempl.edit();
                     Set merged = dfltTempl.getRelatedItems();
                     // The item's ids are added to the template's existing set, so templates
                     // shared by several items collect the union of their related ids.
                     merged.addAll( relatedIds );
                     dfltTempl.setRelatedItems( merged );
                     dfltTempl.save();
                  }
                  catch ( DataException e ) {
                     // do nothing
                  }
                  finally {
                     try {
                        dfltTempl.cancel();
                     }
                     catch ( DataException e ) {
                        // ignore
                     }
                  }
               }

               // and try to clear this information from the item
               try {
                  item.edit();
                  // Setting the attribute to null clears it, so a later pass finds no set on this
                  // item and skips it.
                  item.setKeyedAttribute( AttributeKeys.RELATED_ITEMS, null );
                  item.save();
               }
               catch ( DataException e ) {
                  // not much we can do...
               }
               finally {
                  try {
                     item.cancel();
                  }
                  catch ( DataException e ) {
                     // ignore
                  }
               }
            }
         }
      }
      catch ( DataException e ) {
         LOG.error( "TemplateToolbox.updateRelatedItemPublishing: Unexpected Error ", e );
      }

   }


   protected void        doInstanceInitialization() {}


   public Template       createTemplate() throws DataException {

      // The template is returned already open for editing, so the caller must save or cancel it.
      RdbiTemplate newTempl = new RdbiTemplate( this.site );

      // hand it out open for editing
      newTempl.edit();
      return newTempl;
   }


   public Iterator       getTemplateLanguages() {

      return this.templateUtil.getAllLanguages();
   }


   public Iterator       getTemplates() throws DataException {
      List templateList = getTemplateList();
      Iterator templIter = templateList.iterator();
      return templIter;
   }


   /**
    * getTemplateList returns a new list on every call, so sorting it in place affects no other
    * caller.
    */
   public Iterator       getTemplatesSorted( TemplateComparator sorter ) throws DataException {

      List templateList = getTemplateList();

      // sort the list
      Collections.sort( templateList, sorter );
      Iterator templIter = templateList.iterator();
      return templIter;
   }


   public Iterator       getTemplatesSelected( TemplateSelector selector ) throws DataException {

      List templateList = getTemplateListSelected( selector );
      Iterator templIter = templateList.iterator();
      return templIter;
   }


   /**
    * Selection happens first and only the selected templates are sorted.
    */
   public Iterator       getTemplatesSelectedSorted( TemplateSelector selector, TemplateComparator sorter ) throws DataException {

      List templateList = getTemplateListSelected( selector );

      // sort the list
      Collections.sort( templateList, sorter );
      Iterator templIter = templateList.iterator();
      return templIter;
   }


   public Family        getFamily( String familyId ) {
      return new RdbiFamily( familyId );
   }


   /**
    * The HashSet removes families that several templates share; iteration order is unspecified.
    */
   public Iterator     getFamilies() throws DataException {

      // Exhaustive search of all templates
      HashSet families = new HashSet();

      List templateList = getTemplateList();

      for ( Iterator templIter = templateList.iterator(); templIter.hasNext(); ) {

         Template templ = (Template) templIter.next();

         families.addAll( templ.getFamilyList() );
      }
      return families.iterator();
   }


   /**
    * Loads every template in the directory, one select per id, and wraps each in an RdbiTemplate;
    * an empty id set gives an empty list.
    */
   private List          getTemplateList() throws DataException {

      // try to get the entire list of templates
      Set dbTemplateIds = this.site.getRdbmsApi().getDirectory()
                              .selectDirectoryIdsByType( DbDirectoryItem.Types.TEMPLATE );

      ArrayList templates = new ArrayList( dbTemplateIds.size() );

      for ( Iterator dbTemplateIdIterator = dbTemplateIds.iterator(); dbTemplateIdIterator.hasNext(); ) {
         Integer dbTemplateId = (Integer) dbTemplateIdIterator.next();

         DbTemplate dbTempl = (DbTemplate) this.site.getRdbmsApi().getTemplates()
                                    .select( dbTemplateId );

         templates.add( new RdbiTemplate( this.site, true, dbTempl ) );
      }
      return templates;
   }


   /**
    * Uses the type's directory id to find its templates, then loads each one as getTemplateList
    * does.
    */
   private List          getTemplateListByType( RdbiContentType type ) throws DataException {
      // get the directory type item that represents this type
      DbDirectoryItem typeItem = type.getDbDirectoryItem();

      // get the list of template ids for this type
      Set templateIds = this.site.getRdbmsApi().getTemplates().selectTemplateIdsByTypeId( typeItem.directoryId );

      // Instantiate an array the perfect size
      ArrayList templates = new ArrayList( templateIds.size() );

      // For each of the ids in this list
      for ( Iterator iterator = templateIds.iterator(); iterator.hasNext(); ) {
         Integer id = (Integer) iterator.next();

         // Get the associated DbTemplate and build a RdbiTemplate around it.
         DbTemplate dbTempl = (DbTemplate) this.site.getRdbmsApi().getTemplates()
                                    .select( id );
         templates.add( new RdbiTemplate( this.site, true, dbTempl ) );
      }
      return templates;
   }


   /**
    * The class check is exact, so a subclass of TemplateSelectorByType falls into the generic
    * branch and is filtered through accepts over the full template list.
    */
   private List          getTemplateListSelected( TemplateSelector selector ) throws DataException {
      List templates = null;
      // If the selector is by type

      if ( selector.getClass() != TemplateSelectorByType.class ) {
         // simply iterate over the list

         List allTemplates = getTemplateList();

         // iterate over the templates selecting elements
         templates = new LinkedList();

         for ( Iterator tempIter = allTemplates.iterator(); tempIter.hasNext(); ) {

            Template currTemp = (Template) tempIter.next();

            if ( selector.accepts( currTemp ) ) {
               templates.add( currTemp );
            }

         }
      }
      else {
         // Is selecting by type. Cast to proper object and call to main method.
         TemplateSelectorByType typeSelector = (TemplateSelectorByType) selector;
         // The selector's type must be an RdbiContentType, or the cast throws ClassCastException.
         RdbiContentType type = (RdbiContentType) typeSelector.getType();
         templates = getTemplateListByType( type );

      }
      // return the retrieved list
      return templates;
   }

}
