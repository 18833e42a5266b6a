/*
 * Fixed set of permission constants, each pairing a numeric id with a name; the private
 * constructor registers every constant in a shared set returned by getAll, so no instances exist
 * beyond those declared here.
 */
package com.lansadex.content.security;

import java.util.HashSet;
import java.util.Set;

/**
 * Without equals or hashCode overrides, instances compare by identity, which is sufficient because
 * only the constants exist.
 */
public final class Permission {

    private int     id;
    private String  name;

    private Permission( int id, String name ) {
        this.id   = id;
        this.name = name;

        // Every constant adds itself here during static initialisation.
        allPermissions.add( this );
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public String toString() {
        return getName();
    }

    /**
     * Returns the registry set itself, holding all 21 constants.
     */
    public static Set getAll() {
        return allPermissions;
    }

    /**
     * Must stay declared before the constants: static initialisers run in textual order, and the
     * constructor would otherwise add to a set that is still null.
     */
    private static HashSet allPermissions = new HashSet();
    public static final Permission ACCOUNTS      = new Permission( 1, "accounts" );
    public static final Permission SECTION_ROLES = new Permission( 2,"sectionRoles" );
    public static final Permission DEFINITIONS   = new Permission( 3, "definitions" );
    public static final Permission TEMPLATES     = new Permission( 4, "templates" );
    public static final Permission ENUMERATIONS  = new Permission( 5, "enumerations" );
    public static final Permission HIDDEN_FOLDERS = new Permission( 6,"hiddenFolders" );
    public static final Permission PUBLISH_FOLDERS = new Permission( 7,"publishFolders" );
    public static final Permission PUBLISH       = new Permission( 8,"publish" );
    public static final Permission FOLDERS       = new Permission( 9,"folders" );
    public static final Permission CONTENT       = new Permission( 10,"content" );
    public static final Permission PREVIEW       = new Permission( 11,"preview" );
    public static final Permission READ          = new Permission( 12,"read" );
    public static final Permission WORKFLOW      = new Permission( 13,"workflow" );
    public static final Permission WORKFLOW_EDIT = new Permission( 14,"workflowEdit" );
    public static final Permission VERSIONING    = new Permission( 15,"versioning" );
    /**
     * ContentSecurityManager.setACL requires this permission of the current user.
     */
    public static final Permission SECURITY_EDIT = new Permission( 16,"sectionAccounts" );
    public static final Permission UNCHECKOUT    = new Permission( 17,"uncheckout" );
    public static final Permission WORKFLOW_JUMP = new Permission( 18,"workflowJump" );
    public static final Permission CHANGE_OWNER  = new Permission( 19,"changeOwner" );
    public static final Permission EXPIRE_FOLDERS = new Permission( 20,"expireFolders" );
    public static final Permission EXPIRE = new Permission( 21,"expire" );
}
