/*
 * Opens the <exportId>.zip archive in the export directory, parses its entries.xml, and for each
 * listed section or community that exists on this site builds a MigrationItem pairing the exported
 * flags and modification date with the target folder's current settings and date. execute returns
 * that list, while end closes the archive and stream only when exception is set.
 */
package com.lansadex.content.service.om.server;

import com.lansadex.content.data.Folder;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.content.service.om.ExportNotFoundException;
import com.lansadex.content.service.om.MigrationException;
import com.lansadex.content.service.om.MigrationItem;
import com.lansadex.content.service.om.client.MigrationSession;
import com.lansadex.content.util.config.XmlConfig;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This <em>command</em> reads and performs pre-import checks on an import collection, in the
 * form of an <code>&lt;exportId&gt;.zip</code> archive.
 *
 */

public class CheckItemsOperation extends Operation
{

  // -- Constructors -------------------------------------------------------------------------------

  public CheckItemsOperation(MigrationSession session, String exportId)
  {
    super(session);

    this.exportId = exportId;
  }

  // -- Abstract operation service protocol --------------------------------------------------------

  protected Object execute() throws Exception
  {
    archive = new File(getExportPath(), exportId + ".zip");

    // An exportId such as ../other would resolve outside the export directory and is reported as
    // not found, like a missing archive.
    if (!isWithin(new File(getExportPath(), "."), archive)) throw new ExportNotFoundException(exportId, archive);

    if (!archive.exists()) throw new ExportNotFoundException(exportId, archive);

    zip = new ZipFile(archive);

    // The archive must hold entries.xml at its root; without it there is nothing to compare.
    ZipEntry entry = zip.getEntry("entries.xml");

    if (entry == null) throw new MigrationException("Missing entries.xml: " + archive);

    stream = zip.getInputStream(entry);

    //  Parse the exported contents of the ZIP file.

    XmlConfig cRoot = new XmlConfig(stream);

    cRoot.setSource(getArchiveName("entries.xml"));

    // The stream is closed as soon as parsing is done, but the zip stays open until the loop
    // finishes.
    stream.close();

    //  Compare export entries with target items.

    List                items = new ArrayList();
    List                cFolders = new ArrayList();

    // Sections and communities are handled alike; a missing path yields the empty default, so an
    // archive with neither gives an empty result.
    cFolders.addAll(cRoot.getElements("sections/section",      Collections.EMPTY_LIST));
    cFolders.addAll(cRoot.getElements("communities/community", Collections.EMPTY_LIST));

    for (Iterator i = cFolders.iterator(); i.hasNext();)
    {
     // Any lookup in this body that raises DataNotFoundException skips the entry, so the result
     // holds only folders found on this site.
     try
      {
        XmlConfig         cFolder  = (XmlConfig)i.next();
        String            uuid     = cFolder.getString("@uuid");
        Folder            folder   = (Folder)site.getUniqueObject(uuid);
        MigrationItem     item     = new MigrationItem(uuid, folder.getName());

        item.setPortletUUID(getPortletUUID(folder));
        item.setWorkflowDefUUID(getWorkflowDefUUID(folder));

        item.setMigrateContent(cFolder.getBoolean("@content"));
        item.setMigrateMetadata(cFolder.getBoolean("@metadata"));
        item.setExportModifiedDate(parseDate(cFolder.getString("@modified")));

        // With content migration the target date comes from getModifiedDate(folder), otherwise
        // from the folder's own date; both are normalized for comparison with the exported date.
        if (item.isMigrateContent())    item.setTargetModifiedDate(normalizeDate(getModifiedDate(folder)));
        else                            item.setTargetModifiedDate(normalizeDate(folder.getModifiedDate()));

        items.add(item);
      }
      catch (DataNotFoundException x) {}
    }

    zip.close();

    return items;
  }

  protected void end() throws Exception
  {
    // Cleanup runs only on failure because the success path already closed both; the Throwable
    // catches also absorb a stream still null from an early failure.
    if (exception != null)
    {
      try { stream.close(); } catch (Throwable x) {}

      try { zip.close(); } catch (Throwable x) {}
    }

    super.end();
  }

  private static boolean isWithin(File dir, File file) throws java.io.IOException
  {
    String base = dir.getCanonicalPath();
    String path = file.getCanonicalPath();

    // The trailing separator stops a sibling such as /exports2/x.zip from matching a base of
    // /exports.
    if (!base.endsWith(File.separator)) base = base + File.separator;

    return path.startsWith(base);
  }

  // -- Private instance data ----------------------------------------------------------------------

  private final String                  exportId;

  /**
   * Held as fields so that end can close them after execute fails partway.
   */
  private ZipFile                       zip                       = null;

  private InputStream                   stream                    = null;

}
