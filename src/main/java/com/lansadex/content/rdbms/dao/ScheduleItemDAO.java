package com.lansadex.content.rdbms.dao;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.jdo.PersistenceManager;

/**
 * A publishing schedule (item type 4, PCSSCHEDULES) and the contents it publishes
 * (PCSSCHEDULEDCONTENT).
 */
public class ScheduleItemDAO extends DirectoryContentDAO {

    private String description;
    private Date begin;
    private Date end;
    private Date last;
    private boolean enabled;
    private boolean expired;
    private int operationType;
    private String serverUUID;
    private byte[] recurrence;
    /**
     * Holds the scheduled contents as DAO objects, filled from ids by setContentIds.
     */
    private Set content = new HashSet();

    public ScheduleItemDAO(int id) {
        super(id);
    }

    public static ScheduleItemDAO get(PersistenceManager pm, int id) {
        return (ScheduleItemDAO) DirectoryItemDAO.getObject(pm, new DirectoryContentDAO.Id(id));
    }

    /**
     * Schedules the contents of the given ids (Integer); a missing one throws
     * JDOObjectNotFoundException.
     */
    public void setContentIds(Set ids) {
        // This replaces the set rather than adding to it, so an empty set leaves nothing
        // scheduled. Duplicate ids collapse into one.
        content.clear();
        for (Iterator it = ids.iterator(); it.hasNext();) {
            int id = ((Integer) it.next()).intValue();
            // Each id is looked up in this schedule's persistence manager. The ids must be
            // Integer, or the cast throws.
            content.add(DirectoryItemDAO.getObject(getPersistenceManager(), new DirectoryContentDAO.Id(id)));
        }
    }

    public Content getContent() {
        // The iterator is taken now over the live set. Changing the set while iterating makes
        // HashSet's iterator throw ConcurrentModificationException.
        return new Content(content.iterator());
    }


    /**
     * The scheduled contents.
     */
    public static class Content {
        private final java.util.Iterator contents;

        Content(java.util.Iterator contents) {
            this.contents = contents;
        }

        /**
         * Every Iterator shares the one underlying iterator, so the contents can be walked only
         * once per getContent call.
         */
        public Iterator iterator() {
            return new Iterator();
        }

        public class Iterator {
            public boolean hasNext() {
                return contents.hasNext();
            }

            public DirectoryContentDAO next() {
                // Going past the end throws NoSuchElementException from the set's iterator.
                return (DirectoryContentDAO) contents.next();
            }
        }
    }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Date getBegin() { return begin; }
    public void setBegin(Date begin) { this.begin = begin; }
    public Date getEnd() { return end; }
    public void setEnd(Date end) { this.end = end; }
    public Date getLast() { return last; }
    public void setLast(Date last) { this.last = last; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isExpired() { return expired; }
    public void setExpired(boolean expired) { this.expired = expired; }
    public int getOperationType() { return operationType; }
    public void setOperationType(int operationType) { this.operationType = operationType; }
    public String getServerUUID() { return serverUUID; }
    public void setServerUUID(String serverUUID) { this.serverUUID = serverUUID; }
    public byte[] getRecurrence() { return recurrence; }
    public void setRecurrence(byte[] recurrence) { this.recurrence = recurrence; }
}
