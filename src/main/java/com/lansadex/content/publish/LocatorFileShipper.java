package com.lansadex.content.publish;

import com.lansadex.content.ContextHelper;

import java.util.Map;

/**
 * A base class for file shippers that look up the Locator stored in their context map.
 */
public abstract class LocatorFileShipper implements com.lansadex.content.publish.FileShipper {

    protected Locator getLocator(Map fileShipperMap) {
        // The locator is looked up in the shipper's context map by the Locator type.
        return (Locator) ContextHelper.getTypedSafe( fileShipperMap, com.lansadex.content.publish.Locator.class );
    }

}
