/*
 * Reads and writes access-control maps: per-context ACLs plus effective and inherited views.
 * setACL may also throw ContentSecurityException, and implementations define the contents of the
 * maps and the type of the context.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.security.error.ContentSecurityException;

import java.util.Map;

public interface Securable {
    Map getACL(Object context) throws DataException;

    void setACL(Object context, Map acl) throws DataException, ContentSecurityException;

    Map getEffectiveACL() throws DataException;

    Map getInheritedACL() throws DataException;
}
