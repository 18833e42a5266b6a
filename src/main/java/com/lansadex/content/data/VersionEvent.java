/*
 * Describes one recorded event in a version's history: its owning version, sequence number, type
 * code, description, date and user. It also supplies the integer type codes and a lookup from a
 * code to its localized label.
 */
package com.lansadex.content.data;

import com.lansadex.content.StringResource;
import com.lansadex.content.data.error.DataException;

import java.util.Date;

public interface VersionEvent {

    public Version getVersion() throws DataException;

    public int getSequenceNumber() throws DataException;

    public int getType() throws DataException;

    public String getDescription() throws DataException;

    public Date getDate() throws DataException;

    public AccountUser getUser() throws DataException;

    /**
     * Type codes run from 0 to length - 1 and double as indexes into keys, so a new code must take
     * the next number, raise length and get a key in the static block.
     */
    public final static class Types {

        public static final int PUBLISH = 0;
        public static final int WORKFLOW = 1;
        public static final int DUEDATE = 2;
        public static final int EXPIRE = 3;
        public static final int UNEXPIRE = 4;
        public static final int PUBLISH_TO_DIRECTORY = 5;
        public static final int WORKFLOW_DELETED = 6;
        public static final int WORKFLOW_SUBMITTED = 7;
        public static final int WORKFLOW_COMPLETED = 8;

        public static final int length = 9;

        private static final String[] keys;

        /**
         * Rejects codes outside 0..8 before indexing, then resolves the resource key through
         * StringResource. Several codes share a key, so getDescription(3) and getDescription(4)
         * both look up "VersionEventTypeExpiration" and return the same text.
         */
        public static String getDescription(final int type) {
            if ((type < 0) || (type >= length)) {
                throw new IllegalArgumentException("type="+type);
            }
            return StringResource.get(keys[type]);
        }

        static {
            // Fills each slot of keys by its constant's index; a slot left unset would hold null
            // and be handed to StringResource.get.
            keys = new String[length];
            keys[PUBLISH] = "VersionEventTypePublished";
            keys[WORKFLOW] = "VersionEventTypeWorkflow";
            keys[DUEDATE] = "VersionEventTypeDueDate";
            keys[EXPIRE] = "VersionEventTypeExpiration";
            keys[UNEXPIRE] = "VersionEventTypeExpiration";
            keys[PUBLISH_TO_DIRECTORY] = "VersionEventTypePublished";
            keys[WORKFLOW_DELETED] = "VersionEventTypeWorkflow";
            keys[WORKFLOW_SUBMITTED] = "VersionEventTypeWorkflow";
            keys[WORKFLOW_COMPLETED] = "VersionEventTypeWorkflow";
        }
    }
}
