/*
 * File property value for images. It keeps a DbImage as the parent's DbFile and exposes its hSize
 * and vSize fields as width and height.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.data.ImagePropertyValue;
import com.lansadex.content.rdbms.DbImage;

class RdbiImagePropertyValue extends RdbiFilePropertyValue implements
    ImagePropertyValue {

  public RdbiImagePropertyValue(OwningSite owner) {
    this(owner, new DbImage());
  }

  public RdbiImagePropertyValue(OwningSite owner, DbImage dbImage) {
    super(owner, dbImage);
  }

  public int getHeight() {
    return getDbImage().vSize;
  }

  public void setHeight(int newHeight) {
    getDbImage().vSize = newHeight;
  }

  public int getWidth() {
    return getDbImage().hSize;
  }

  public void setWidth(int newWidth) {
    getDbImage().hSize = newWidth;
  }

  /**
   * The cast holds because both constructors give the parent a DbImage, and the parent sets its
   * record only in its constructor.
   */
  public DbImage getDbImage() {
    return (DbImage) getDbFile();
  }

}
