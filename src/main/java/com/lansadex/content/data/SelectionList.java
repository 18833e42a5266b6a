/*
 * Combines an enumerated type with naming, site, folder and editing capabilities into one type,
 * adding no members of its own.
 */
package com.lansadex.content.data;

public interface SelectionList extends EnumeratedType, Nameable, Siteable, Folderable, Editable {
}
