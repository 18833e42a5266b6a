/*
 * Adds no behavior; it only passes the data-access helper to the shared importer/exporter base.
 */
package com.lansadex.content.interchange.impl.exports;

import com.lansadex.content.data.util.DataAccessHelper;
import com.lansadex.content.interchange.impl.ImporterExporterBase;

public class HtmlExporter extends ImporterExporterBase
{
	public HtmlExporter( DataAccessHelper helper )
	{
		super(helper);
	}
}
