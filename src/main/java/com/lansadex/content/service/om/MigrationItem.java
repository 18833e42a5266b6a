/*
 * Describes one item to export or import. It holds an identifying UUID, flags choosing which parts
 * to migrate (content, metadata and subfolders, all true by default), optional portlet and
 * workflow-definition UUIDs, and two modification dates. Equality uses the UUID and the
 * workflow-definition UUID and ignores everything else. copy returns a shallow clone.
 */
package com.lansadex.content.service.om;

import java.util.Date;

/**
 * Migration Item
 */

public class MigrationItem implements Cloneable {

    public MigrationItem() {
    }

    public MigrationItem(String uuid) {
        this.uuid = uuid;
    }

    public MigrationItem(String uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public String getUUID() {
        return this.uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isMigrateContent() {
        return this.migrateContent;
    }

    public void setMigrateContent(boolean migrateContent) {
        this.migrateContent = migrateContent;
    }

    public boolean isMigrateMetadata() {
        return this.migrateMetadata;
        }

        public void setMigrateMetadata(boolean migrateMetadata) {
            this.migrateMetadata = migrateMetadata;
        }

        public boolean isMigrateSubfolders() {
            return this.migrateSubfolders;
        }

    public void setMigrateSubfolders(boolean migrateSubfolders) {
        this.migrateSubfolders = migrateSubfolders;
    }

    public String getPortletUUID() {
        return this.portletUUID;
    }

    public void setPortletUUID(String portletUUID) {
        this.portletUUID = portletUUID;
    }

    public String getWorkflowDefUUID() {
        return this.workflowDefUUID;
    }

    public void setWorkflowDefUUID(String workflowDefUUID) {
        this.workflowDefUUID = workflowDefUUID;
    }

    public Date getExportModifiedDate() {
        return this.exportModifiedDate;
    }

    public void setExportModifiedDate(Date exportModifiedDate) {
        this.exportModifiedDate = exportModifiedDate;
    }

    public Date getTargetModifiedDate() {
        return this.targetModifiedDate;
    }

    public void setTargetModifiedDate(Date targetModifiedDate) {
        this.targetModifiedDate = targetModifiedDate;
    }

    /**
     * Two items are equal when their UUIDs match and their workflow UUIDs are both null or equal.
     * The catch returns false when o is null, when o is not a MigrationItem, or when o's uuid is
     * null, so an item without a UUID is not even equal to itself.
     */
    public boolean equals(Object o) {
        try {
            // (ignore name)
            boolean eq = ((MigrationItem)o).uuid.equals(this.uuid);
            if (eq) {
                if (this.workflowDefUUID == null) {
                    eq = ((MigrationItem)o).workflowDefUUID == null;
                } else {
                    eq = this.workflowDefUUID.equals(((MigrationItem)o).workflowDefUUID);
                }
            }
            return eq;
        } catch (Throwable x) {
            return false;
        }
        }

        public int hashCode() {
            // Hashes only the UUID, which keeps hashCode consistent with equals, because equal
            // items share a UUID.
            return (this.uuid == null) ? 0 : this.uuid.hashCode();
        }

        /**
         * Example: uuid "a1" with no name prints { uuid="a1", name="" }; a null field prints as an
         * empty string.
         */
        public String toString() {
            StringBuffer str = new StringBuffer();
            str.append("{ uuid=\"");
            str.append((this.uuid == null ? "" : this.uuid));
            str.append("\", name=\"");
            str.append((this.name == null ? "" : this.name));
            str.append("\" }");
            return str.toString();
        }

        /**
         * The copy is shallow, so both items share the same Date objects; mutating a date through
         * one item changes it in the other.
         */
        public MigrationItem copy() {
            return (MigrationItem)clone();
        }

        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException x) {
                return null;
            }
        }

    // Data

    private String uuid = null;

    private String name = null;

    /**
     * All three migrate flags start as true, so a new item migrates its content, metadata and
     * subfolders unless a setter turns them off.
     */
    private boolean migrateContent = true;

    private boolean migrateMetadata = true;

    private boolean migrateSubfolders = true;

    private String portletUUID = null;

    private String workflowDefUUID = null;

    private Date exportModifiedDate = null;

    private Date targetModifiedDate = null;

}
