/*
 * Standalone XML exporter built on XmlExporter; exportObject returns null for every object and
 * format without reading either argument.
 */
package com.lansadex.content.interchange.impl.exports;

import com.lansadex.content.ContentException;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.util.DataAccessHelper;
import com.lansadex.content.interchange.impl.Exporter;

public class StandaloneXmlExporter extends XmlExporter implements Exporter {

    public StandaloneXmlExporter(DataAccessHelper helper) {
        super(helper);
    }

    public String exportObject(Folderable srcObject, int format)
            throws ContentException {
        String xml = null;
        return xml;
    }

}
