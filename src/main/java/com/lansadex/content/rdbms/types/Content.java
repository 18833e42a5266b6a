package com.lansadex.content.rdbms.types;

import com.lansadex.content.rdbms.RdbmsContent;
import com.lansadex.content.rdbms.impl.ContentPersistence;
import com.lansadex.content.rdbms.impl.RdbmsPersistence;

/**
 * Abstract parent class for all types of content.
 */
public abstract class Content extends Type implements RdbmsContent {

    /*==================================================================*\
     |                           Public Methods
    \*==================================================================*/

    /**
     * Returns the content persistence source.
     */
    public RdbmsPersistence.Source getPersistenceSource() {
        // Every content type shares this one persistence source unless a subclass overrides this
        // method.
        return ContentPersistence.SOURCE;
    }
}
