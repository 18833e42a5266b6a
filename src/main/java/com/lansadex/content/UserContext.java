package com.lansadex.content;

import java.util.HashMap;

/**
 * The values kept for one thread of work, such as its "Locale". A key that is not set gives null.
 */
public class UserContext extends HashMap {

    public UserContext() {
    }

    /**
     * The copy has its own map of entries, but the values are the same objects as in context.
     */
    public UserContext(UserContext context) {
        super(context);
    }
}
