/*
 * Resolves where a Publishable, or one property of a content item, is published. It finds the
 * PublishingTarget for the item's folder, takes the content root, the flat flag and the publisher
 * from that target, and then chooses transfer and browser settings according to the publishing
 * context type. "publish" and "unexpire" read the publish detail and "preview" reads the preview
 * detail; each switches to its image detail when the target enables a separate image target and
 * the item is a system-image content item, or a folder while multi-image targets are on. Any other
 * type rebuilds the roots from the URLs the item was last published to. getRoot adds
 * MissingDestinationException checks for every type except "expire".
 */
package com.lansadex.content.publish.base;

import com.lansadex.content.ConfigurationException;
import com.lansadex.content.ContentException;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.PublishingTarget;
import com.lansadex.content.data.PublishingTargetToolbox;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.publish.MissingDestinationException;
import com.lansadex.content.util.file.FileUtilities;

import java.net.URL;

public class DestinationProperties extends DestinationStore
{

  public DestinationProperties(PublishingContext publishingContext, boolean useMultiImageTargets)
    throws ContentException
  {
    super(publishingContext);
    useImageTargetForFolders = false;
    // Decides whether folders count as images when a separate image target is enabled.
    useImageTargetForFolders = useMultiImageTargets;
  }

  public DestinationRoot getDestinationRoot(Publishable item)
    throws ContentException
  {
    DestinationSite site = new DestinationSite();
    DestinationRoot root = new DestinationRoot();
    root.site = site;
    // A Folder is its own folder; any other item must be Folderable, and its container is used. An
    // item that is neither fails the cast.
    Folder folder = (item instanceof Folder) ? (Folder)item : ((Folderable)item).getContainer();
    PublishingTarget target = getPublishingTarget(item, folder);
    root.contentRoot = target.getFolder();
    root.flat = target.useFlat();
    // The paths start empty, so getRoot's emptiness checks depend on the site roots alone.
    root.transferPath = "";
    root.locationPath = "";
    // Throws ConfigurationException when the target's publisher key is not a valid
    // TargetedPublisher key.
    site.publisher = getPublisherFromTarget(item, target);
    if(publishingContext.getType().equals("publish") || publishingContext.getType().equals("unexpire"))
    {
      // Takes the image branch only if the separate image target is on and either the item is a
      // content item of a system image type or it is a folder and useImageTargetForFolders is set.
      if(target.getPublishDetail().useSeparateImageTarget() && ((item instanceof ContentItem) && ((ContentItem)item).getContentType().isSystemImageType() || (item instanceof Folder) && useImageTargetForFolders))
      {
        site.transferRoot = target.getPublishImgDetail().getTargetLocation();
        site.transferUserName = target.getPublishImgDetail().getUsername();
        site.transferPassword = target.getPublishImgDetail().getPassword();
        site.locationRoot = target.getPublishImgDetail().getBrowserLocation();
      } else
      {
        site.transferRoot = target.getPublishDetail().getTargetLocation();
        site.transferUserName = target.getPublishDetail().getUsername();
        site.transferPassword = target.getPublishDetail().getPassword();
        site.locationRoot = target.getPublishDetail().getBrowserLocation();
      }
    } else
    if(publishingContext.getType().equals("preview"))
    {
      if(target.getPreviewDetail().useSeparateImageTarget() && ((item instanceof ContentItem) && ((ContentItem)item).getContentType().isSystemImageType() || (item instanceof Folder) && useImageTargetForFolders))
      {
        site.transferRoot = target.getPreviewImgDetail().getTargetLocation();
        site.transferUserName = target.getPreviewImgDetail().getUsername();
        site.transferPassword = target.getPreviewImgDetail().getPassword();
        site.locationRoot = target.getPreviewImgDetail().getBrowserLocation();
      } else
      {
        site.transferRoot = target.getPreviewDetail().getTargetLocation();
        site.transferUserName = target.getPreviewDetail().getUsername();
        site.transferPassword = target.getPreviewDetail().getPassword();
        site.locationRoot = target.getPreviewDetail().getBrowserLocation();
      }
    } else
    {
      // For other types, such as "expire", the content root is the item's own container rather
      // than the target folder.
      root.contentRoot = ((Folderable)item).getContainer();
      URL lastTransferUrl = item.getLastPublishedTransferUrl();
      URL lastLocationUrl = item.getLastPublishedUrl();
      // The transfer root is the directory of the last transfer URL; failing that, the publish
      // target location if the item has a published date; otherwise it stays null.
      if(lastTransferUrl != null)
        site.transferRoot = FileUtilities.getDirectoryFromPath(lastTransferUrl.toExternalForm());
      else
      if(item.getPublishedDate() != null)
        site.transferRoot = target.getPublishDetail().getTargetLocation();
      if(lastLocationUrl != null)
        site.locationRoot = FileUtilities.getDirectoryFromPath(lastLocationUrl.toExternalForm());
      else
      if(item.getPublishedDate() != null)
        site.locationRoot = target.getPublishDetail().getBrowserLocation();
      // Credentials always come from the publish detail, whichever root was chosen.
      site.transferUserName = target.getPublishDetail().getUsername();
      site.transferPassword = target.getPublishDetail().getPassword();
    }
    return root;
  }

  public DestinationRoot getRoot(Publishable item)
    throws ContentException
  {
    DestinationRoot root = getDestinationRoot(item);
    DestinationSite site = root.site;
    // A null transfer root fails, and so does an empty root combined with an empty path (lengths 0
    // + 0 = 0); a root of length 5 passes.
    if(!publishingContext.getType().equals("expire") && (site.transferRoot == null || site.transferRoot.length() + root.transferPath.length() == 0))
    {
      String message = (new StringBuffer()).append("Transfer root and path missing for ").append(item.getName()).toString();
      log.println(message);
      throw new MissingDestinationException(message, "PublishingTransferDestinationMissing");
    }
    if(!publishingContext.getType().equals("expire") && (site.locationRoot == null || site.locationRoot.length() + root.locationPath.length() == 0))
    {
      String message = (new StringBuffer()).append("Location root and path missing for ").append(item.getName()).toString();
      log.println(message);
      throw new MissingDestinationException(message, "PublishingLocationDestinationMissing");
    }
    return root;
  }

  /**
   * Only an image-typed property of a non-system content type can get a separate image root; every
   * other property resolves like its item, through getRoot.
   */
  public DestinationRoot getDestinationRoot(PropertyReference property)
    throws ContentException
  {
    ContentItem contentItem = property.getContentItem();
    ContentType contentType = (ContentType)contentItem.getType();
    if(contentType.isSystemType() || !contentType.getProperty(property.getPropertyIndex()).getPropertyType().getTypeKey().equals("type.image"))
      return getRoot(property.getContentItem());
    DestinationSite site = new DestinationSite();
    DestinationRoot root = new DestinationRoot();
    root.site = site;
    Folder folder = contentItem.getContainer();
    PublishingTarget target = getPublishingTarget(contentItem, folder);
    root.contentRoot = target.getFolder();
    root.flat = target.useFlat();
    root.transferPath = "";
    root.locationPath = "";
    site.publisher = getPublisherFromTarget(contentItem, target);
    // Here "expire" also uses the publish image detail, unlike item roots, where "expire" falls
    // back to last-published URLs.
    if(publishingContext.getType().equals("publish") || publishingContext.getType().equals("unexpire") || publishingContext.getType().equals("expire"))
    {
      // Without a separate image target, the property publishes wherever its item does.
      if(!target.getPublishDetail().useSeparateImageTarget())
        return getRoot(property.getContentItem());
      site.transferRoot = target.getPublishImgDetail().getTargetLocation();
      site.transferUserName = target.getPublishImgDetail().getUsername();
      site.transferPassword = target.getPublishImgDetail().getPassword();
      site.locationRoot = target.getPublishImgDetail().getBrowserLocation();
    } else
    if(publishingContext.getType().equals("preview"))
    {
      if(!target.getPreviewDetail().useSeparateImageTarget())
        return getRoot(property.getContentItem());
      site.transferRoot = target.getPreviewImgDetail().getTargetLocation();
      site.transferUserName = target.getPreviewImgDetail().getUsername();
      site.transferPassword = target.getPreviewImgDetail().getPassword();
      site.locationRoot = target.getPreviewImgDetail().getBrowserLocation();
    } else
    {
      return getRoot(property.getContentItem());
    }
    // The image roots built here are returned without getRoot's missing-destination checks.
    return root;
  }

  public DestinationRoot getRoot(PropertyReference property)
    throws ContentException
  {
    return getDestinationRoot(property);
  }

  /**
   * Throws ConfigurationException "PublishingContentRootNotFound" when the toolbox has no target
   * for the folder; the message is also written to the log.
   */
  private PublishingTarget getPublishingTarget(Publishable item, Folder folder)
    throws DataException, ConfigurationException
  {
    PublishingTargetToolbox toolbox = publishingContext.getSite().getPublishingTargetToolbox();
    PublishingTarget target = toolbox.findPublishingTarget(folder);
    if(target == null)
    {
      String message = (new StringBuffer()).append("Content root not found for \"").append(item.getName()).append("\" in ").append("content.sites").toString();
      log.println(message);
      throw new ConfigurationException(message, "PublishingContentRootNotFound");
    } else
    {
      return target;
    }
  }

  /**
   * Returns the target's publisher key only after TargetedPublisher.isValidKey accepts it;
   * otherwise it logs and throws ConfigurationException.
   */
  private String getPublisherFromTarget(Publishable item, PublishingTarget target)
    throws DataException, ConfigurationException
  {
    String publisher = target.getPublisher();
    if(!TargetedPublisher.isValidKey(publisher))
    {
      String message = (new StringBuffer()).append("Unknown publisher for \"").append(item.getName()).append("\" in ").append("content.targets").append(": ").append(publisher).toString();
      log.println(message);
      throw new ConfigurationException(message, "PublishingPublisherUnknown");
    } else
    {
      return publisher;
    }
  }

  private boolean useImageTargetForFolders;
}
