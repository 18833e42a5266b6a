package com.lansadex.content.template.impl;

import com.lansadex.util.BackedMap;

import java.util.Map;

/**
 * A BackedMap implementation used for creating evaluation contexts.
 *
 */
public class ContextLayer extends BackedMap {

    /**
     * Constructor.
     *
     * @param nextLayer the Map to be used as the next context in the chain.
     */
    public ContextLayer(Map nextLayer) {
        // Lookups that miss in this layer fall through to nextLayer.
        super(nextLayer);
    }
}
