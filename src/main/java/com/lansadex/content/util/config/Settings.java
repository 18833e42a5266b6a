/*
 * Extends Properties with trimmed string values, typed getters and setters, encrypted and file
 * path values, and loading from and storing to ConfigFile objects. Each typed setter stores
 * String.valueOf of its value through setProperty. Each typed getter reads through getProperty
 * with the default turned into text, parses it back, and returns the default when the stored text
 * does not parse. Strings are trimmed both on store and on read, and setting null removes the key.
 */
package com.lansadex.content.util.config;

import com.lansadex.content.util.crypto.CryptoUtil;
import com.lansadex.content.util.file.ConfigFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;

public class Settings extends Properties {
    
    private static final long serialVersionUID = 9192300590961801775L;
    
    public Settings() {
        super();
    }
    
    public Settings(Properties defaults) {
        super(defaults);
    }
    
    public String getProperty(String key) {
        // super.getProperty also consults the defaults table given to the constructor; the result
        // is trimmed, so " 8080 " becomes "8080".
        String value = super.getProperty(key);
        return (value == null) ? null : value.trim();
    }
    
    public String getProperty(String key,
                              String def) {
        String value = getProperty(key);
        if (value == null) {
            // The default is returned as given, not trimmed.
            value = def;
        }
        return value;
    }
    
    public Object setProperty(String key,
                              String value) {
        if (value == null) {
            // Returns the removed value, just as a replaced value would be returned below.
            return remove(key);
        }
        return super.setProperty(key, value.trim());
    }
    
    public boolean getBooleanProperty(String key,
                                      boolean def) {
        // Only a case-insensitive "true" counts; "yes" or "1" read as false even when def is true.
        return getProperty(key, String.valueOf(def)).equalsIgnoreCase("true");
    }
    
    public void setBooleanProperty(String key,
                                   boolean value) {
        setProperty(key, String.valueOf(value));
    }
    
    public char getCharProperty(String key,
                                char def) {
        String value = getProperty(key, String.valueOf(def));
        // Any value longer than one character, such as "ab", falls back to def.
        return (value.length() == 1) ? value.charAt(0) : def;
    }
    
    public void setCharProperty(String key,
                                char value) {
        setProperty(key, String.valueOf(value));
    }
    
    public byte getByteProperty(String key,
                                byte def) {
        String value = getProperty(key, String.valueOf(def));
        try {
            // Out-of-range or malformed text, such as "300" or "12x", is caught and def returned,
            // as in each numeric getter below.
            return Byte.parseByte(value);
        } catch (Throwable x) {}
        return def;
    }
    
    public void setByteProperty(String key,
                                byte value) {
        setProperty(key, String.valueOf(value));
    }
    
    public short getShortProperty(String key,
                                  short def) {
        String value = getProperty(key, String.valueOf(def));
        try {
            return Short.parseShort(value);
        } catch (Throwable x) {}
        return def;
    }
    
    public void setShortProperty(String key,
                                 short value) {
        setProperty(key, String.valueOf(value));
    }
    
    public int getIntProperty(String key,
                              int def) {
        String value = getProperty(key, String.valueOf(def));
        try {
            return Integer.parseInt(value);
        } catch (Throwable x) {}
        return def;
    }
    
    public void setIntProperty(String key,
                               int value) {
        setProperty(key, String.valueOf(value));
    }
    
    public long getLongProperty(String key,
                                long def) {
        String value = getProperty(key, String.valueOf(def));
        try {
            return Long.parseLong(value);
        } catch (Throwable x) {}
        return def;
    }
    
    public void setLongProperty(String key,
                                long value) {
        setProperty(key, String.valueOf(value));
    }
    
    public float getFloatProperty(String key,
                                  float def) {
        String value = getProperty(key, String.valueOf(def));
        try {
            return Float.parseFloat(value);
        } catch (Throwable x) {}
        return def;
    }
    
    public void setFloatProperty(String key,
                                 float value) {
        setProperty(key, String.valueOf(value));
    }
    
    public double getDoubleProperty(String key,
                                    double def) {
        String value = getProperty(key, String.valueOf(def));
        try {
            return Double.parseDouble(value);
        } catch (Throwable x) {}
        return def;
    }
    
    public void setDoubleProperty(String key,
                                  double value) {
        setProperty(key, String.valueOf(value));
    }
    
    public String getEncryptedProperty(String key,
                                       String def) {
        String value = getProperty(key);
        // A missing or empty stored value returns def without decrypting.
        if ((value == null) || (value.length() == 0)) {
            return def;
        }
        try {
            String clear = CryptoUtil.decrypt(value);
            // only accept values that encrypt back to the stored form
            String crypt = CryptoUtil.encrypt(clear);
            if (!value.equals(crypt)) {
                return def;
            }
            return clear;
        } catch (Throwable x) {}
        return def;
    }
    
    public void setEncryptedProperty(String key,
                                     String value) {
        if (value == null) {
            remove(key);
            return;
        }
        // The clear text is trimmed before encryption, so surrounding spaces are not kept.
        String crypt = CryptoUtil.encrypt(value.trim());
        setProperty(key, crypt);
    }
    
    public String getFilePathProperty(String key,
                                      String def) {
        String value = getProperty(key, def);
        if (value != null) {
            // Both separators map to the platform one, so on Windows conf/a.txt becomes
            // conf\a.txt; the default is converted too.
            value = value.replace('/',  File.separatorChar);
            value = value.replace('\\', File.separatorChar);
        }
        return value;
    }
    
    public void setFilePathProperty(String key,
                                    String value) {
        if (value != null) {
            // Stored with forward slashes, so C:\dir\f becomes C:/dir/f; getFilePathProperty
            // converts them back.
            value = value.replace('\\', '/');
        }
        setProperty(key, value);
    }
    
    public void load(ConfigFile configFile) throws IOException {
        // The stream is closed in finally even when parsing throws.
        InputStream in = configFile.openInputStream();
        try {
            super.load(in);
        } finally {
            in.close();
        }
    }
    
    public void store(ConfigFile configFile,
                      String     description) throws IOException {
        OutputStream out = configFile.openOutputStream(-1L, false);
        try {
            // Closing inside try lets a flush or close failure propagate as IOException; the
            // second close in finally guards the error path, and its own failures are swallowed.
            super.store(out, description);
            out.flush();
            out.close();
        } finally {
            try {
                out.close();
            } catch (Throwable x) {}
        }
    }
    
    public void load(String fileNames) throws IOException {
        // Each file is loaded into this table in array order, so a key in a later file replaces
        // the same key from an earlier one.
        ConfigFile[] configFiles = ConfigFile.getConfigFiles(fileNames);
        for (int i = 0; i < configFiles.length; i++) {
            load(configFiles[i]);
        }
    }
    
    public String toFormattedString(String prefix,
                                    String indent) {
        // Only this table's own keys; entries found only in the defaults are not listed.
        ArrayList keys = new ArrayList(keySet());
        try {
            Collections.sort(keys);
        } catch (Throwable x) {
            keys = new ArrayList(keySet());
        }
        StringWriter buffer = new StringWriter();
        PrintWriter  writer = new PrintWriter(buffer);
        writer.println(prefix);
        writer.print(indent);
        Iterator i = keys.iterator();
        Object key;
        Object value;
        while (i.hasNext()) {
            key = i.next();
            // Uses the raw stored value from get rather than the trimmed getProperty.
            value = get(key);
            writer.println();
            writer.print("    ");
            writer.print(key);
            writer.print('=');
            writer.print(value);
        }
        writer.flush();
        return buffer.toString();
    }
    
    /**
     * Anything able to supply Settings; getSettings may throw any Exception.
     */
    public interface Source {
        
        public Settings getSettings() throws Exception;
    }
}
