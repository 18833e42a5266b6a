/*
 * Common base for XML exporters; it only passes the data access helper to ImporterExporterBase.
 */
package com.lansadex.content.interchange.impl.exports;

import com.lansadex.content.data.util.DataAccessHelper;
import com.lansadex.content.interchange.impl.ImporterExporterBase;

public class XmlExporter extends ImporterExporterBase {

    public XmlExporter(DataAccessHelper helper) {
        super(helper);
    }
}
