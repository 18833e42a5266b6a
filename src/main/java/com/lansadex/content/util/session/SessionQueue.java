/*
 * Keeps sessions in a circular doubly linked list around a sentinel head, ordered by remaining
 * time so the first entry expires soonest. After each change the timer reschedules from that first
 * entry. The package-level attach, detach and updated methods supply the times, and the private
 * pair relinks nodes and sets each session's timestamp.
 */
package com.lansadex.content.util.session;

import com.lansadex.content.util.ToString;

class SessionQueue {
    final AbstractSession head;
    final SessionTimer timer;

    SessionQueue(AbstractSessionManager manager) {
        head = newHead(manager);
        timer = newTimer(manager);
    }

    AbstractSession newHead(AbstractSessionManager manager) {
        return new AbstractSession(manager);
    }

    SessionTimer newTimer(AbstractSessionManager manager) {
        return new SessionTimer(manager);
    }

    static long now() {
        return System.currentTimeMillis();
    }

    boolean isEmpty() {
        // The sentinel links to itself when the list is empty.
        return head.next == head;
    }

    AbstractSession getFirst() {
        return isEmpty() ? null : head.next;
    }

    AbstractSession getLast() {
        return isEmpty() ? null : head.prev;
    }

    void attach(AbstractSession session) {
        long time = now();
        detach(session, time);
        attach(session, time, time);
        timer.update();
    }

    void detach(AbstractSession session) {
        detach(session, now());
        timer.update();
    }

    void updated(AbstractSession session) {
        // The session's own timestamp is kept on detach and reused on reattach, so an update
        // repositions the session without restarting its timeout; an ended session is dropped
        // instead.
        detach(session, session.timestamp);
        if (!session.ended) attach(session, now(), session.timestamp);
        timer.update();
    }

    /**
     * Walks back from the tail while the session has less remaining time than prev, then links in
     * after prev; remaining times 5, 9 and 12 with a new 10 give 5, 9, 10, 12. A session with
     * equal time goes after the existing entries.
     */
    private void attach(AbstractSession session, long time, long timestamp) {
        session.timestamp = timestamp;
        AbstractSession prev = head.prev;
        while (prev != head && session.getRemaining(time) < prev.getRemaining(time)) prev = prev.prev;
        session.prev = prev;
        session.next = prev.next;
        session.prev.next = session;
        session.next.prev = session;
    }

    private void detach(AbstractSession session, long timestamp) {
        session.timestamp = timestamp;
        session.prev.next = session.next;
        session.next.prev = session.prev;
        // A detached node points to itself, so detaching it again relinks it to itself and leaves
        // the list unchanged.
        session.prev = session;
        session.next = session;
    }

    public String toString() {
        return ToString.toString(this, SessionQueue.class);
    }
}
