/*
 * Unchecked CSException subtype for an operation attempted in the wrong state. Each constructor
 * passes its arguments unchanged to CSException.
 */
package com.lansadex.content.service.api;

public class CSIllegalStateException extends CSException {

    public CSIllegalStateException() {
        super();
    }

    public CSIllegalStateException(String mesg) {
        super(mesg);
    }

    public CSIllegalStateException(String mesg, Exception e) {
        super(mesg, e);
    }
    
    public CSIllegalStateException(Exception e) {
        super(e);
    }
}
