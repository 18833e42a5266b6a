/*
 * Runs a unit of work with a site bound to the current thread, so code further down the call stack
 * can reach it through getCurrentSite without having it passed along. run saves the thread's
 * previous site, installs its own, calls the subclass's execute, and restores the previous site in
 * a finally block, so nested operations unwind even when they throw.
 */
package com.lansadex.content.data;

public abstract class SiteOperation {
    /**
     * The ThreadLocal keeps each thread's site separate; a thread outside any run call sees null.
     */
    private static final ThreadLocal current = new ThreadLocal();
    private final Site site;

    public SiteOperation(Site site) {
        this.site = site;
        // A null site is refused here because run would otherwise install null as the current
        // site.
        if(site == null) {
            throw new NullPointerException();
        }
    }

    public final Site getSite() {
        return this.site;
    }

    public static Site getCurrentSite() {
        return (Site)current.get();
    }

    private static void setCurrentSite(Site site) {
        current.set(site);
    }

    public final Object run(Object object) throws Exception {
        Site prior = getCurrentSite();
        setCurrentSite(this.site);

        Object result;
        try {
            result = this.execute(object);
        } finally {
            setCurrentSite(prior);
        }

        return result;
    }

    protected abstract Object execute(Object argument) throws Exception;
}
