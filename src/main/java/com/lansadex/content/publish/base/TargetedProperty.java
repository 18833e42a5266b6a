/*
 * Wraps one property of a content item so that a TargetedPublisher can transfer or remove it.
 * getValue reads the stored value, and in a preview run it wraps the HTML text of a system Text
 * item in the publishing context's header and footer. publish and expire hand this object back to
 * the context's publisher, which does the actual work.
 */
package com.lansadex.content.publish.base;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.publish.PublisherHeaderFooter;

import javax.activation.MimetypesFileTypeMap;

/** A TargetedItem representing a PropertyReference
 */
public class TargetedProperty extends TargetedItem {
  /** The PropertyReference being targeted against */
  private final PropertyReference property;

  public TargetedProperty(TargetedContext targetedContext, PropertyReference property) {
    super(targetedContext);
    this.property = property;
  }
  public PropertyReference getProperty() {
    return property;
  }
  public String getItemName() { return PublishingContext.getItemName(property); }
  public String getPropertyName() { return PublishingContext.getPropertyName(property); }
  /**
   * Only a String value is ever changed here, and only when the context type is "preview", the
   * item's type is the system type named "Text", and the item's name maps to a MIME type ending in
   * "html". Every other value is returned exactly as stored.
   */
  public Object getValue() {
    try {
      Object prop = property.getContentItem().getPropertyValue(property.getPropertyIndex());
      if (publishingContext.getType().equals("preview")
        && (prop instanceof String)) {
        ContentItem item = property.getContentItem();
        ContentType type = (ContentType) item.getType();
        if (type.isSystemType() && type.getName().equals("Text")) {
          String mimeType = new MimetypesFileTypeMap().getContentType(item.getName());
          if (mimeType != null && mimeType.toLowerCase().endsWith("html")) {
            // generate header and footer
            PublisherHeaderFooter headerFooter = publishingContext.getHeaderFooter();
            // If building the header or footer throws anything, the throwable is dropped and prop
            // keeps the unwrapped text, so preview still gets the plain value.
            try {
              prop = headerFooter.getHeader(item) + ((String)prop) + headerFooter.getFooter(item);
            } catch (Throwable x) {}
          }
        }
      }
      return prop;
    } catch (DataException e) {
      // The checked DataException from reading the value is rethrown unchecked, so
      // publish(TargetedProperty) and other callers need not declare it.
      throw new ContentRuntimeException("Unexpected database exception " + e);
    }
  }
  public void publish() throws ContentException {
    targetedPublisher.publish(this);
  }
  public void expire() throws ContentException {
    targetedPublisher.expire(this);
  }
}
