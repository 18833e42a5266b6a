/*
 * Migration error for a missing export archive. The export id and the archive path are written
 * into the message and parsed back out of it by the getters.
 */
package com.lansadex.content.service.om;

import java.io.File;

public class ExportNotFoundException extends MigrationException
{
  private static final String ID = " id=";
  private static final String FILE = " file=";

  public ExportNotFoundException()
  {
  }

  public ExportNotFoundException(String message)
  {
    super(message);
  }

  public ExportNotFoundException(String exportId, File archivePath)
  {
    super("Export file not found: id=" + exportId + " file=" + archivePath);
  }

  /**
   * Relies on the two-argument constructor's message. For "Export file not found: id=42
   * file=/tmp/a.zip", it takes the text between " id=" and " file=", giving "42". For messages
   * without both markers, indexOf returns -1 and the substring bounds no longer match.
   */
  public String getExportId()
  {
    String message = getMessage();
    int begin = message.indexOf(" id=") + " id=".length();
    int end = message.indexOf(" file=");
    return message.substring(begin, end);
  }

  /**
   * For the same example message, this takes everything after " file=", giving "/tmp/a.zip".
   */
  public String getArchivePath()
  {
    String message = getMessage();
    int begin = message.indexOf(" file=") + " file=".length();
    return message.substring(begin);
  }
}
