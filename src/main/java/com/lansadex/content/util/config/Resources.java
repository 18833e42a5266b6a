/*
 * Finds a named resource by trying several places in order and opens it as a stream. getResource
 * splits a semicolon-separated list of names. For each name it tries the current directory, the
 * user home directory, directories on the class path and then the system class loader, and returns
 * the first File or URL found. openResource turns that result into an InputStream, and
 * getResourceStream combines the two. Failures are swallowed and come back as null.
 */
package com.lansadex.content.util.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.StringTokenizer;

public class Resources {
    
    public static File getCurrentWorkingFile(String name) {
        File file = null;
        try {
            // Relative names resolve against the current directory; any error, such as a
            // canonicalization failure, yields null.
            file = new File(name).getCanonicalFile();
            if (!file.exists()) {
                file = null;
            }
        } catch (Throwable x) {}
        return file;
    }
    
    public static File getUserHomeFile(String name) {
        File file = null;
        try {
            String home = System.getProperty("user.home");
            file = new File(home, name).getCanonicalFile();
            if (!file.exists()) {
                file = null;
            }
        } catch (Throwable x) {}
        return file;
    }
    
    public static File getClassPathFile(String name) {
        String path = System.getProperty("java.class.path");
        if (path == null) {
            return null;
        }
        String separator = System.getProperties().getProperty("path.separator");
        StringTokenizer st = new StringTokenizer(path, separator);
        File file;
        while (st.hasMoreElements()) {
            try {
                file = new File(st.nextToken()).getCanonicalFile();
                if (!file.exists()) {
                    continue;
                }
                // A class path entry that is a file, such as lib/app.jar, is replaced by its
                // directory, so the name app.conf is looked for as lib/app.conf.
                if (file.isFile()) {
                    file = file.getParentFile();
                }
                file = new File(file, name).getCanonicalFile();
                if (!file.exists()) {
                    continue;
                }
                return file;
            } catch (Throwable x) {}
        }
        return null;
    }
    
    public static Object getResource(String resourceNames) {
        StringTokenizer st = new StringTokenizer(resourceNames, ";");
        String resourceName;
        Object resource;
        while (st.hasMoreElements()) {
            resourceName = st.nextToken();
            if ((resource = getCurrentWorkingFile(resourceName)) != null) {
                return resource;
            }
            if ((resource = getUserHomeFile(resourceName)) != null) {
                return resource;
            }
            if ((resource = getClassPathFile(resourceName)) != null) {
                return resource;
            }
            // Last resort: a URL from the system class loader, which can point inside a jar.
            if ((resource = ClassLoader.getSystemResource(resourceName)) != null) {
                return resource;
            }
        }
        return null;
    }
    
    public static InputStream openResource(Object resource) {
        try {
            // Anything other than a File or URL, including null, gives null.
            if (resource instanceof File) {
                return new FileInputStream((File)resource);
            }
            if (resource instanceof URL) {
                return ((URL)resource).openStream();
            }
        } catch (Throwable x) {}
        return null;
    }
    
    public static InputStream getResourceStream(String resourceNames) {
        StringTokenizer st = new StringTokenizer(resourceNames, ";");
        String name;
        InputStream stream;
        while (st.hasMoreElements()) {
            name = st.nextToken();
            // Each name is resolved and opened on its own, so with a.conf;b.conf, an a.conf that
            // is found but cannot be opened moves on to b.conf.
            if ((stream = openResource(getResource(name))) != null) {
                return stream;
            }
        }
        return null;
    }
}
