/*
 * Writes a page's text to the Writer stored under ContextKeys.LOG in the context map, between
 * begin and end marker lines; when no writer is present, or a write fails, only the page's
 * character count is reported on ContentSystem.err.
 */
package com.lansadex.content.publish;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.ContextKeys;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * A page dispatcher which writes the page to the log writer found in the context.
 */
public class LogPageDispatcher implements PageDispatcher {

    public LogPageDispatcher() {
    }

    /**
     * The page must not be null, since both fallback messages call page.length().
     */
    public void dispatchPage(String page, Map context) {
        Writer writer = (Writer) context.get(ContextKeys.LOG);

        if (null == writer)
            ContentSystem.err.println( "LogPageDispatcher: no log defined in context attempting to log page of " + page.length() + "characters." );
        else {
            // If a write throws partway through, the log keeps the begin marker and part of the
            // page but no end marker.
            try {
                writer.write( "\nBEGIN PAGE --------------\n" );

                writer.write(page);

                writer.write( "\nEND PAGE ----------------\n" );
            } catch (IOException e) {
                ContentSystem.err.println( "LogPageDispatcher: caught: " + e + " - attempting to log page of " + page.length() + "characters." );
            }
        }
    }
}
