package com.lansadex.content.publish.base;

import com.lansadex.content.ConfigurationException;
import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ImplementationManager;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Template;

import java.io.StringWriter;
import java.net.URL;
import java.util.Collection;

/**
 * An expander specific to the requirements of the publisher.
 */
public class PublishingTemplateExpander
{
	public TemplateExpander templateExpander;
    private
    PublishingContext publishingContext;
    private LocationGenerator locationGenerator;


	/**
	 *	Constructor, takes a PublishingContext
	 */
	public PublishingTemplateExpander(PublishingContext publishingContext) throws ContentException
	{
		this.publishingContext = publishingContext;
		this.locationGenerator = new LocationGenerator();
		try {
			// The expander class is resolved through configuration; a missing setting becomes a
			// ConfigurationException carrying a message key.
			templateExpander = (TemplateExpander)ImplementationManager.getImplementationFor(TemplateExpander.class);
		} catch (ImplementationManager.NotConfiguredException e) {
			throw new ConfigurationException("TemplateExpander implementation class is not configured correctly", "PublishingTemplateExpanderNotConfigured");
		}
	}


	/**
	 * Expands the template based on the targetedContent, and returns
	 * the content as a string.
	 */
	public String expand(TargetedContent targetedContent)
	{
		StringWriter output = new StringWriter();
		// The expander's log output is gathered separately and copied into the publishing log once
		// expansion finishes.
		StringWriter logString = new StringWriter();
		this.templateExpander.expand(targetedContent.getItem(),
			targetedContent.getTemplate(),
			this.locationGenerator,
			targetedContent.getItemLocale(),
			output,
			logString);

		this.publishingContext.getLog().print(logString.toString());
		return output.toString();
	}

	public Collection getReferencedProperties() {
		return this.templateExpander.getReferencedProperties();
	}

    /**
     * Resolves links inside a template to the locations the items will be published at, using the
     * same context that publishes them.
     */
    private class LocationGenerator extends UrlGenerator {

        /**
         * A constructor.
         */
        public LocationGenerator() {
            // Both base constructor arguments are null because every generateUrl here ignores root
            // and asks the publishing context instead.
            super(null, null);
        }

        /**
         * Generate a URL for a publishable item.
         * @param root the root folder for the site.
         * @param item the publishable item.
         * @see UrlGenerator#generateUrl(Folderable, Publishable)
         */
        public URL generateUrl(Folderable root, final Publishable item) {
        	try
            {
                TargetedItem  targetedItem = PublishingTemplateExpander.this
                    .publishingContext
                    .getTargetedItem(item);
                return targetedItem.getLocationUrl();
            }
            catch( ContentException e )
            {
                // Checked errors are wrapped as unchecked because the inherited method signature
                // declares no checked exceptions.
                throw new ContentRuntimeException(e.toString(), e);
            }
        }

        /**
         * Generate a URL for a publishable item using a given template.
         * @param root the root folder for the site.
         * @param item the publishable item.
         * @see UrlGenerator#generateUrl(Folderable, Publishable, Template)
         */
        public URL generateUrl(
            Folderable root,
            final Publishable item,
            final Template template) {
            try
            {
                TargetedItem  targetedItem = PublishingTemplateExpander.this
                    .publishingContext
                    .getTargetedItem(item, template);
                return targetedItem.getLocationUrl();
            }
            catch( ContentException e )
            {
                throw new ContentRuntimeException(e.toString(), e);
            }
        }

        /**
         * Generate a URL for a content item.
         * @param root the root folder for the site.
         * @param item the publishable item.
         * @param propertyIndex the zero based property index.
         * @see UrlGenerator#generateUrl(Folderable, ContentItem, int)
         */
        public URL generateUrl(
            Folderable root,
            final ContentItem item,
            final int propertyIndex) {
        	try
            {
                PropertyReference propRef = new PropertyReference(item, propertyIndex);
                TargetedItem  targetedItem = PublishingTemplateExpander.this
                    .publishingContext
                    .getTargetedItem(propRef);
                return targetedItem.getLocationUrl();
            }
            catch( ContentException e )
            {
                throw new ContentRuntimeException(e.toString(), e);
            }
        }

    }
}
