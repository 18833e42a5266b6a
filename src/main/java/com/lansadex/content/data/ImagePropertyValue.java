package com.lansadex.content.data;

/**
 * This interface contains methods to get and set image properties. In addition to standard File properties, 
 * this interface also accesses image width and height.
 */
public interface ImagePropertyValue
extends FilePropertyValue {

    /**
     * @see #setWidth(int)
     */
    int getWidth();
    
    /**
     * This method sets the width for the PropertyValue if it is an image.
     *
     * @param w the new width
     */
    void setWidth(int w);

    /**
     * @see #setHeight(int)
     */
    int getHeight();
    
    /**
     * This method sets the height for the PropertyValue if it is an image.
     *
     * @param h the new height
     */
    void setHeight(int h);

}
