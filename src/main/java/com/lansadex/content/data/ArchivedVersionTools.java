/*
 * Tools for an archived version, leading back to the tools of the active version.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

public interface ArchivedVersionTools extends VersionTools
{
  ActiveVersionTools getActiveTools() throws DataException;
}
