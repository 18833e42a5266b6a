package com.lansadex.content.data;

import com.lansadex.content.Interpreter;

import java.util.Map;

/**
 * This interface must be implemented by classes interested in interpreting dynamic 
 * relationships between elements and portlets.
 *
 */
public interface ItemInterpreter extends Interpreter {

    /**
     * Interprets a dynamic relationship.  The map describes the source, the
     * target and the operation.
     *
     * @param map of source (the item), target (the thing being affected) and operation (what kind of verb).
     */
    public void interpret(Map map);
}
