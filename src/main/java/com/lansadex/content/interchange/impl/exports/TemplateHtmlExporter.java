/*
 * Exports a template as HTML. It checks the format and takes the template text. It then restores
 * image tag references against the template's container folder and appends the template's embedded
 * XML export. A newline goes between the two parts when the HTML does not already end with one, so
 * the XML always starts on its own line.
 */
package com.lansadex.content.interchange.impl.exports;

import com.lansadex.content.ContentException;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.util.DataAccessHelper;
import com.lansadex.content.interchange.Interchange;
import com.lansadex.content.interchange.impl.Exporter;
import com.lansadex.content.interchange.impl.ImageTagParser;
import com.lansadex.content.interchange.impl.ImporterExporterBase;

public class TemplateHtmlExporter extends HtmlExporter implements Exporter {

    public TemplateHtmlExporter(DataAccessHelper helper) {
        super(helper);
    }

    public String exportObject(Folderable srcObject, int format)
            throws ContentException {
        Template template = (Template) srcObject;
        // HTML_TEMPLATE is the only format accepted for templates.
        checkExportFormat(format, Interchange.Format.HTML_TEMPLATE,
                template.getTypeString());

        String html = template.getText();
        ImageTagParser tagParser = new ImageTagParser(helper, template
                .getContainer());
        // The parser was built with the template's container, so references are restored relative
        // to that folder.
        html = tagParser.restoreTagReferences(html);
        EmbeddedXmlExporter xmlExporter = new EmbeddedXmlExporter(helper);
        // XML_EMBEDDED selects the embedded XML output that is appended to the HTML.
        String embeddedXml = xmlExporter.exportObject(template,
                Interchange.Format.XML_EMBEDDED);

        // add a newline before our embedded xml
        if (!html.endsWith("\n")) {
            ImporterExporterBase
                    .trace("TemplateHtmlExporter.exportObject() - Adding newline before embedded XML");
            html = html + "\n";
        }
        // For text "<p>x</p>" the result is "<p>x</p>\n" followed by the XML; text already ending
        // in "\n" gets no extra newline.
        html = html + embeddedXml;
        return html;
    }

}
