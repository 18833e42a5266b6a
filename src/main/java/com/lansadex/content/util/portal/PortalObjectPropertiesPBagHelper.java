package com.lansadex.content.util.portal;

import com.lansadex.openfoundation.util.IXPPropertyBag;
import com.lansadex.openfoundation.util.XPPropertyBag;

import java.util.HashSet;
import java.util.Set;

public  class PortalObjectPropertiesPBagHelper
{
	public static final int PT_FILE_TYPE_SECTION_ID = 1000;
	public static final int PT_MIME_TYPE_SECTION_ID = 1001;
	public static final int PT_LOTUS_NOTES_TYPE_SECTION_ID = 1002;
	public static final int PT_EXCHANGE_TYPE_SECTION_ID = 1003;
	public static final int PT_DTM_TYPE_SECTION_ID = 1004;
	public static final int PT_OTHER_TYPE_SECTION_ID = 1005;

	public PortalObjectPropertiesPBagHelper()
{
}

	/**
	 * Returns the identifiers in the first row of the MAPPINGS 2D array of the sub bag whose
	 * section id matches. Empty input, no matching sub bag or no mappings all give an empty set,
	 * never null.
	 */
	public static Set getIdentifiersBySectionId(String ptPropertyBag, int sectionId)
{
	Set identifiers = new HashSet();

	if (ptPropertyBag == null || ptPropertyBag.length() == 0) {
		return identifiers;
	}

	IXPPropertyBag xpPropertyBag = new XPPropertyBag();

	xpPropertyBag.LoadFromXML(ptPropertyBag);

	IXPPropertyBag subBag = findSubPropertyBagBySectionId(xpPropertyBag, sectionId);

	if (subBag != null) {
		Object mappings = subBag.ReadAsObject2DArray("MAPPINGS");

		if (mappings != null) {
			Object[][] mappings2D = (Object[][]) mappings;

			if (mappings2D.length > 0) {
				// Only row 0 is read; any further rows of the array are ignored here.
				int numOfIDs = mappings2D[0].length;

				for (int i = 0; i < numOfIDs; ++i) {
					String identifier = (String) mappings2D[0][i];

					identifiers.add(identifier);
				}
			}
		}
	}

	return identifiers;
}

/**
 * Find the sub property bag by section id.
 */
private static IXPPropertyBag findSubPropertyBagBySectionId(IXPPropertyBag xpPropertyBag, int sectionId)
{
	IXPPropertyBag subBag = null;

	int index = 0;

	// Find the sub property bag by section id.
	boolean found = false;
	// Sub bags are probed as DOCTYPEMAPSUBBAG_0, _1, ... until one is missing, so a gap in the
	// numbering hides every later sub bag.
	do
	{
		// MAPPINGS are stored inside sub bags. Each sub bag stores the mapping in one section.
		// Concerned MSOffice document types (file, mime, LNM, exchange, and DTM) are also sections.
		subBag = xpPropertyBag.ReadAsIXPPropertyBag("DOCTYPEMAPSUBBAG_" + index);
		if (subBag != null)
		{
			// The key is spelled "SECITONID" and must match what the bag was written with.
			int id = subBag.ReadAsInt("SECITONID");
			if (id != sectionId)
				index++;
			else
			{
				found = true;
				break;
			}
		}
	} while (subBag != null);

	// When the loop ends on a missing bag, subBag is already null; this keeps the result null
	// whenever no id matched.
	if( !found )
		subBag = null;
	return subBag;
}
}
