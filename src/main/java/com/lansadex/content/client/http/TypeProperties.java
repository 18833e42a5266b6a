/*
 * Works out the publishing and module settings for one template. The constructor first loads
 * site-wide defaults from ContentSystem properties and then overrides each setting with the
 * content.type entry keyed "<template>.<setting>", using only non-empty values. Key case does not
 * matter, because prepareProperties lowercases every key and the template name is lowercased as
 * well. Flags are stored uppercased and count as on only when they equal "YES". The accessors
 * return these stored values and write some of them to the trace output.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.ContentSystem;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

/**
 I represent the type specific publishing properties of a template,
 read from the file content.type with system properties as defaults.

 ** Note: All tags in content.type are lower case.
 */
public class TypeProperties {

    /**
     * Any field not covered by a system property or content.type keeps its literal default;
     * previewPath has no system default at all.
     */
    String templateName = "";
    String publishPath = "";
    String publishUrl = "";
    String useFtp = "NO";
    String ftpSourcePath = "";
    String isModule = "NO"; // "NO" is the default setting.
    String moduleBasePath = "";
    String moduleSubDir = "";
    String moduleUrl = "";
    String previewPath = "";

    public TypeProperties(String template) {
        // Lowercasing the template name matches the lowercased keys, so the template "Article"
        // looks up keys such as "article.publishpath".
        templateName = template.toLowerCase();
        TRACE("TypeProperties: Initializing");

        // These system properties are the defaults. A setting in content.type replaces one only
        // when its value is non-null and non-empty.
        ftpSourcePath = ContentSystem.getProperty("FtpPublish");        
        publishUrl = ContentSystem.getProperty("PublishUrl");
        publishPath = ContentSystem.getProperty("PublishPath");
        moduleBasePath = ContentSystem.getProperty("ModulePath");
        moduleUrl = ContentSystem.getProperty("ModuleUrl");
        
        try {

            // A null result means content.type could not be read. In that case only the system
            // defaults set above are kept.
            Properties props = prepareProperties();
            if (null == props) {
                TRACE("TypeProperties: bad properties file, use defaults");
                return;
            }

            props.toString();
            String tag = templateName + "." + "publishpath";
            String set = props.getProperty(tag);
            TRACE("\r\nTypeProperties: " + tag + ": " + set);
            if (null != set && !set.equals(""))
                publishPath = set;

            tag = templateName + "." + "publishurl";
            set = props.getProperty(tag);
            TRACE("TypeProperties: " + tag + ": " + set);
            if (null != set && !set.equals(""))
                publishUrl = set;
            
            tag = templateName + "." + "useftp";
            set = props.getProperty(tag);
            TRACE("TypeProperties: " + tag + ": " + set);
            // The value is uppercased so that "yes" or "Yes" in the file still makes useFtp()
            // return true.
            if (null != set && !set.equals(""))
                useFtp = set.toUpperCase();

            tag = templateName + "." + "ftpsourcepath";
            set = props.getProperty(tag);
            TRACE("TypeProperties: " + tag + ": " + set);
            if (null != set && !set.equals(""))
                ftpSourcePath = set;

            tag = templateName + "." + "ismodule";
            set = props.getProperty(tag);
            TRACE("TypeProperties: " + tag + ": " + set);
            // The value is uppercased for the same reason as useFtp, because isModule() compares
            // against "YES".
            if (null != set && !set.equals(""))
                isModule = set.toUpperCase();

            tag = templateName + "." + "modulepath";
            set = props.getProperty(tag);
            TRACE("TypeProperties: " + tag + ": " + set);
            if (null != set && !set.equals(""))
                moduleBasePath = set;

            tag = templateName + "." + "moduleurl";
            set = props.getProperty(tag);
            TRACE("TypeProperties: " + tag + ": " + set);
            if (null != set && !set.equals(""))
                moduleUrl = set;
                
            tag = templateName + "." + "previewpath";
            set = props.getProperty(tag);
            if (null != set && !set.equals(""))
                previewPath = set;

            TRACE("TypeProperties: done setting properties");
            dump();
        } catch (Exception e) {
            ContentSystem.out.println("TypeProperties Exception: " + e.toString());
        }
    }

    public boolean useFtp() {
        // Any value other than "YES", including the default "NO", means FTP is not used.
        boolean result = useFtp.equals("YES");
        TRACE("Publisher: useFtp: " + result);
        return result;
    }

    public String publishPath() {
        return publishPath;
    }

    public String publishUrl() {
        return publishUrl;
    }
    
    public String ftpPublishSource() {
        String path = ftpSourcePath;
        TRACE("  TypeProperties: ftpPublishSource returns: " + path);
        return path;
    }
    
    public boolean isModule() {
        return isModule.equals("YES");
    }

    public String modulePath() {
        String path = moduleBasePath;
        TRACE("  TypeProperties: modulePath returns: " + path);
        return path;
    }

    public String moduleUrl() {
        TRACE("  TypeProperties: moduleUrl returns: " + moduleUrl);
        return moduleUrl;
    }

    void dump() {

        TRACE("\r\nDump of TypeProperties: ");
        TRACE("templateName:     " + templateName);
        TRACE("publishPath:      " + publishPath);
        TRACE("publishUrl:       " + publishUrl);
        TRACE("useFtp:           " + useFtp);        
        TRACE("ftpSourcePath:    " + ftpSourcePath);
        TRACE("isModule:         " + isModule);
        // This goes through modulePath(), which writes its own trace line as well.
        TRACE("modulePath:       " + modulePath());
        TRACE("moduleUrl:        " + moduleUrl);
        TRACE("previewPath:      " + previewPath);
        TRACE("-- dump complete\r\n");

        return;
    }

    void TRACE(String str) {
        // Every trace message is printed unconditionally to ContentSystem.out.
        ContentSystem.out.println(str);
    }

    /**
     * Reads content.type from the working directory, lowercases every key, and parses the result
     * as a Properties file.
     */
    Properties prepareProperties() {

        // props stays null unless the file was opened and read through to the Properties object.
        Properties props = null;
        File file = null;
        FileReader reader = null;
        BufferedReader input = null;
        ByteArrayInputStream byteInput = null;

        try {
            // The relative name is resolved against the process's working directory.
            file = new File("content.type");
            reader = new FileReader(file);
            input = new BufferedReader(reader);

            // The file length is only the starting capacity; the buffer grows as needed.
            StringBuffer buf = new StringBuffer((int)file.length());
            String curLine = "";
            while ((curLine = input.readLine()) != null) {
                // New line, key in lower case.
                buf.append(lowerKey(curLine));
                // Each line is ended with CRLF again so that Properties.load sees the same line
                // breaks.
                buf.append("\r\n");
            }
            String newbuf = buf.toString();
            TRACE(newbuf);
            
            try {
                byteInput = new ByteArrayInputStream(newbuf.getBytes("UTF-8"));
            }
            catch (UnsupportedEncodingException e) {
                ContentSystem.err.println("UTF-8 should be supported."+e);
                // This falls back to the platform default encoding only if UTF-8 is reported as
                // unsupported.
                byteInput = new ByteArrayInputStream(newbuf.getBytes());
            }

            props = new Properties();
            props.load(byteInput);
           
        } catch (Exception e) {
            TRACE("TypeProperties: prepareProperties exception " + e.toString());
        } finally {
            // The streams are closed one by one, each with its own try, so a failure closing one
            // does not skip the others.
            if (byteInput != null)
                try {
                    byteInput.close();
                } catch (IOException e) {
                }
            if (input != null)
                try {
                    input.close();
                } catch (IOException e) {
                }
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                }
        }

        return props;
    }

    /**
     * Lowercases only the key part of a properties line, so values keep their case. Leading
     * whitespace is skipped, and the key then runs up to the first '=', ':', space, tab or form
     * feed. For example, "  Article.PublishPath = /Web/Out" becomes "  article.publishpath =
     * /Web/Out".
     */
    private String lowerKey(String line) {
        int end = 0;
        while (end < line.length() && Character.isWhitespace(line.charAt(end)))
            end++;
        while (end < line.length() && "=: \t\f".indexOf(line.charAt(end)) < 0)
            end++;
        // If no separator is found, end reaches the line length and the whole line is lowercased;
        // an empty line gives an empty string.
        return line.substring(0, end).toLowerCase() + line.substring(end);
    }
}
