/*
 * Pairs a publishable item and the template chosen for it with a targeted context. Publish and
 * expire requests go to the targeted publisher held by the TargetedItem base class.
 */
package com.lansadex.content.publish.base;

import com.lansadex.content.ContentException;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Template;

import java.util.Locale;

/**
 * A targeted item that relates to content.
 * <p>
 * This object consists of a tuple of
 *   (content item, template, context target)
 */
public class TargetedContent extends TargetedItem {

	private final Publishable item;
	private final Template template;

	public TargetedContent(
		TargetedContext targetedContext,
		Publishable item,
		Template template)
	{
		super(targetedContext);
		this.item = item;
		this.template = template;
	}



	public Publishable getItem() {
		return this.item;
	}


	public String getItemName()
	{
		return PublishingContext.getItemName(this.item);
	}


	public Locale getItemLocale()
	{
		// The locale comes from the publishing context, not from the item, so every
		// TargetedContent built from one context shares it.
		return this.publishingContext.getItemLocale();
	}


	public Template getTemplate() {
		return this.template;
	}


  public void publish()
    throws ContentException
  {
    this.targetedPublisher.publish(this);
  }

  public void expire()
      throws ContentException
  	{
    	this.targetedPublisher.expire(this);
  	}
}
