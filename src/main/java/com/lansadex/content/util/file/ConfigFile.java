package com.lansadex.content.util.file;

import com.lansadex.content.util.config.Resources;
import com.lansadex.util.DataSink;
import com.lansadex.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.StringTokenizer;

/**
 * A configuration file found through Resources: a file, or a URL when it is only found by the
 * system class loader. A URL can be read but not written.
 */
public class ConfigFile implements DataSource, DataSink {

    /**
     * Either a File or, otherwise, taken as a URL. Any other type fails with ClassCastException
     * when it is read.
     */
    private final Object resource;

    private ConfigFile(Object resource) {
        this.resource = resource;
    }

    /**
     * Takes names separated by ';' and gives one file for each, in the same order. A name that is
     * not found throws.
     */
    public static ConfigFile[] getConfigFiles(String names) throws IOException {
        // StringTokenizer skips empty names between separators, so "a;;b" gives two files.
        StringTokenizer st = new StringTokenizer(names, ";");
        ConfigFile[] files = new ConfigFile[st.countTokens()];
        for (int i = 0; i < files.length; i++) {
            String name = st.nextToken().trim();
            Object resource = Resources.getResource(name);
            if (resource == null) {
                // Stops at the first missing name, and no partial array is returned.
                throw new FileNotFoundException("Configuration file not found: " + name);
            }
            files[i] = new ConfigFile(resource);
        }
        return files;
    }

    /**
     * The prefix line, then the key and each of the ';'-separated names on lines of their own.
     */
    public static String toFormattedString(String prefix, String key, String names) {
        StringWriter buffer = new StringWriter();
        PrintWriter  writer = new PrintWriter(buffer);
        writer.println(prefix);
        writer.print(key);
        StringTokenizer st = new StringTokenizer(names, ";");
        while (st.hasMoreTokens()) {
            writer.println();
            // ("Files:", "config", "a; b") gives the lines "Files:", "config", "    a" and "
            // b", with no line end after the last. println uses the system line separator.
            writer.print("    ");
            writer.print(st.nextToken().trim());
        }
        writer.flush();
        return buffer.toString();
    }

    public InputStream openInputStream() throws IOException {
        if (resource instanceof File) {
            return new FileInputStream((File)resource);
        }
        return ((URL)resource).openStream();
    }

    public long getInputSize() throws IOException {
        // -1 for a URL, whose size is not known before reading.
        return (resource instanceof File) ? ((File)resource).length() : -1L;
    }

    public OutputStream openOutputStream(long expectedDataSize, boolean append) throws IOException {
        if (resource instanceof File) {
            // append false truncates the file. expectedDataSize is not used.
            return new FileOutputStream((File)resource, append);
        }
        throw new IOException("Configuration resource is read-only: " + resource);
    }
}
