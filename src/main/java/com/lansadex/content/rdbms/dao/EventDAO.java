package com.lansadex.content.rdbms.dao;

import java.io.Serializable;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * An event in the history of a content version (PCSEVENTS).
 */
public class EventDAO extends DAOSupport {

    public static class Id implements Serializable {
        public int contentId;
        public int contentVersion;
        public int sequenceNumber;

        public Id() {
        }

        /**
         * Parses the form toString writes, e.g. "12:3:1". Fewer than three tokens throws
         * NoSuchElementException, and a non-number throws NumberFormatException.
         */
        public Id(String s) {
            StringTokenizer st = new StringTokenizer(s, ":");
            contentId = Integer.parseInt(st.nextToken());
            contentVersion = Integer.parseInt(st.nextToken());
            sequenceNumber = Integer.parseInt(st.nextToken());
        }

        /**
         * Comparing the strings is the same as comparing all three fields, since ':' separates
         * them and each int has one decimal form.
         */
        public boolean equals(Object o) {
            return o instanceof Id && o.toString().equals(toString());
        }

        public int hashCode() {
            return toString().hashCode();
        }

        public String toString() {
            return contentId + ":" + contentVersion + ":" + sequenceNumber;
        }
    }

    private int contentId;
    private int contentVersion;
    private int sequenceNumber;
    private int eventType;
    private String eventDescription;
    private Date eventDate;
    private int userId;

    /**
     * The three values are the key, and no setter changes them.
     */
    public EventDAO(int contentId, int contentVersion, int sequenceNumber) {
        this.contentId = contentId;
        this.contentVersion = contentVersion;
        this.sequenceNumber = sequenceNumber;
    }

    public void setEventType(int eventType) { this.eventType = eventType; }
    public void setEventDescription(String eventDescription) { this.eventDescription = eventDescription; }
    public void setEventDate(Date eventDate) { this.eventDate = eventDate; }
    public void setUserId(int userId) { this.userId = userId; }
}
