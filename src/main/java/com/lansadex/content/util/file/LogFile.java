/*
 * Lists a fixed set of server log files with descriptions, and shows one named log file from the
 * configured log folder as HTML-safe text. getHtmlServerLogFileContents joins the log folder
 * location and the requested name, rejects a file whose canonical path lies outside the folder,
 * reads it, and escapes '<' and '>' while turning newlines into <br>. Any failure is written to
 * the content system's error stream and yields a fixed HTML message instead of an exception.
 */
package com.lansadex.content.util.file;

import com.lansadex.content.ContentSystem;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class LogFile
{
    LogFile(String name, String description)
    {
        this.name = name;
        this.description = description;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public static List getLogFiles()
    {
        return Arrays.asList(logFiles);
    }

    public static String getCurrentDateAsString()
    {
        return ContentSystem.getCurrentDateAsString();
    }

    public static String getHtmlServerLogFileContents(String fileName)
    {
        String logFileLocation = ContentSystem.getLogFilesLocation();

        // The name is appended with no separator added, so the configured location is expected to
        // end with one.
        String errorLog = logFileLocation + fileName;

        File file = new File(errorLog);

        try {
            // Canonical paths resolve ".." segments, so a name like "../other.txt" is refused
            // before the file is opened.
            if (!isInsideFolder(new File(logFileLocation), file))
                throw new IOException("Log file is outside the log folder: " + fileName);

            FileReader reader = new FileReader(file);

            char[] buffer = new char[(int)file.length()];

            int numBytes = reader.read(buffer);

            StringBuffer output = new StringBuffer(numBytes);

            reader.close();

            for (int i = 0; i < numBytes; i++){
                char ch = buffer[i];

                if ('\n' == ch)
                    output.append("<br>");
                else if ('<' == ch)
                    output.append("&lt;");
                else if ('>' == ch)
                    output.append("&gt;");
                else
                    output.append(buffer[i]);
            }

            return output.toString();

        } catch (Exception e) {

            ContentSystem.err.println("LogFile.getHtmlServerLogFile(" + fileName + "):" + e);

            return "<b><i>No log file found on server.</b></i>";
        }
    }

    private static boolean isInsideFolder(File folder, File file) throws IOException
    {
        String folderPath = folder.getCanonicalPath();
        // The trailing separator stops a sibling folder such as "logs2" from passing the prefix
        // test for "logs".
        if (!folderPath.endsWith(File.separator))
            folderPath += File.separator;
        return file.getCanonicalPath().startsWith(folderPath);
    }

    private String name;
    private String description;

    /**
     * getLogFiles wraps this array with Arrays.asList, so callers get a fixed-size list view of
     * it.
     */
    private static LogFile[] logFiles = {
        new LogFile("pcs.log", "Error Log File"),
        new LogFile("pcsout.log", "Out Log File"),
        new LogFile("pcserr.log", "Error Log File"),
        new LogFile("pcsdebug.log", "Debug Log File")
    };
}
