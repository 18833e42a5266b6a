/*
 * Pairs a section folder with a security role; the constructor sets both and no setter changes
 * them afterwards.
 */
package com.lansadex.content.data;

import com.lansadex.content.security.Role;

public class SectionRole {
    private Folder section;
    private Role role;

    public SectionRole(Folder section, Role role) {
        this.section = section;
        this.role = role;
    }

    public Folder getSection() {
        return this.section;
    }

    public Role getRole() {
        return this.role;
    }
}
