package com.lansadex.content.data.impl;

import com.lansadex.content.data.Revision;

/**
 * Represents the number of a revision.
 * Since revisions are represented as integers, this is trivial.
 */
public class RdbiRevisionNumber extends RdbiAbstractNumber 
implements Revision.Number {
    public RdbiRevisionNumber(int value) {
        super(value);
    }
    public RdbiRevisionNumber(String value) {
        super(value);
    }
    static final long serialVersionUID = 2696659998585354584L;
}
