/*
 * Turns a content item into preview HTML. It checks the requested format, refuses items whose type
 * is a system type, and hands the item to the publisher implementation for dynamic publishing. The
 * publisher's result is returned unchanged. The Publisher class object is looked up by name once
 * and kept in a static field for later calls.
 */
package com.lansadex.content.interchange.impl.exports;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.ImplementationManager;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.util.DataAccessHelper;
import com.lansadex.content.interchange.Interchange;
import com.lansadex.content.interchange.error.InterchangeException;
import com.lansadex.content.interchange.impl.Exporter;
import com.lansadex.content.publish.Publisher;

public class PreviewHtmlExporter extends HtmlExporter implements Exporter {

    public PreviewHtmlExporter(DataAccessHelper helper) {
        super(helper);
    }

    public String exportObject(Folderable srcObject, int format)
            throws ContentException {
        String previewHtml = null;
        ContentItem item = (ContentItem) srcObject;
        // HTML_PREVIEW is the only format this exporter accepts; any other raises an error before
        // the item's type is read.
        checkExportFormat(format, Interchange.Format.HTML_PREVIEW, item
                .getTypeString());
        ContentType type = (ContentType) item.getType();
        // A system-type item is refused with an InterchangeException whose parameters carry the
        // format's name and the phrase "system content item".
        if (type.isSystemType()) {
            throw new InterchangeException(
                    "PreviewHtmlExporter: Preview not supported for system content items.",
                    "InterchangeExportFormatNotSupported",
                    ContentException.createParams(
                            Interchange.Format.toString(format),
                            "system content item"));
        }
        // The Publisher class is resolved by name on the first call and stored in publisherClass,
        // so later calls skip the lookup.
        Publisher publisher = (Publisher) ImplementationManager
                .getImplementationFor(publisherClass == null ? (publisherClass = classForName("com.lansadex.content.publish.Publisher")) : publisherClass);
        previewHtml = publisher.dynamicPublish(item, ContentSystem.out);
        return previewHtml;
    }

    static Class publisherClass;

    /**
     * Turns a missing class into a NoClassDefFoundError, an unchecked error, so callers need no
     * checked-exception handling.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
