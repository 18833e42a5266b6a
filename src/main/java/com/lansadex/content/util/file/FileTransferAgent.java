package com.lansadex.content.util.file;

import com.lansadex.util.ftp.FtpClientSession;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Writes, removes and finds files at file: and ftp: URLs. Pages are written as UTF-8. The FTP
 * user is shared by all callers, who set it and transfer under a lock on this class.
 */
public class FileTransferAgent
{
    public static void setFtpUser(String user, String password)
    {
        // Not synchronized itself. Callers hold the class lock from setting the user through the
        // transfer, so no other caller can switch the user in between.
        ftpUser = user;
        ftpPassword = password;
    }

    public static void transfer(Reader reader, URL url)
        throws IOException
    {
        StringWriter text = new StringWriter();
        char[] buf = new char[8192];
        // Reads until read gives 0 or -1. The whole text is held in memory before anything is
        // sent.
        for (int n; (n = reader.read(buf)) > 0; )
            text.write(buf, 0, n);
        // The Reader already yields characters, so the bytes are UTF-8 whatever the source's
        // encoding was.
        transfer(new ByteArrayInputStream(text.toString().getBytes("UTF-8")), url);
    }

    public static void transfer(InputStream in, URL url)
        throws IOException
    {
        String path = getPath(url);
        if (isFile(url))
        {
            File file = new File(path);
            File dir = file.getParentFile();
            // isDirectory is checked first because mkdirs gives false for a folder that already
            // exists.
            if (dir != null && !dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Cannot create the folder " + dir);
            // Overwrites an existing file. The input stream is left open for the caller to close.
            OutputStream out = new FileOutputStream(file);
            try
            {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; )
                    out.write(buf, 0, n);
            }
            finally
            {
                out.close();
            }
            return;
        }
        FtpClientSession session = connect(url);
        try
        {
            // Makes each folder on the path from the root down, one level at a time: folders a and
            // b give "/a", then "/a/b". makeDir's result is ignored, so existing folders do not
            // stop the transfer.
            String[] dirs = FileUtilities.arrayFromDirPath(path);
            String dir = "";
            for (int i = 0; i < dirs.length; i++)
            {
                dir += "/" + dirs[i];
                session.makeDir(dir);
            }
            // Binary mode, so the bytes, UTF-8 for pages, arrive unchanged.
            session.setBinaryTransfer(true);
            if (!session.put(path, in))
                throw new IOException("Cannot store " + url + ": " + session.getReply());
        }
        finally
        {
            session.disconnect();
        }
    }

    public static boolean remove(URL url)
        throws IOException
    {
        // Gives false rather than throwing when the file is missing or cannot be deleted.
        if (isFile(url))
            return new File(getPath(url)).delete();
        FtpClientSession session = connect(url);
        try
        {
            return session.removeFile(getPath(url));
        }
        finally
        {
            session.disconnect();
        }
    }

    public static boolean exists(URL url)
        throws IOException
    {
        if (isFile(url))
            return new File(getPath(url)).exists();
        FtpClientSession session = connect(url);
        try
        {
            return session.exists(getPath(url));
        }
        finally
        {
            session.disconnect();
        }
    }

    private static boolean isFile(URL url)
        throws IOException
    {
        if ("file".equals(url.getProtocol()))
            return true;
        if ("ftp".equals(url.getProtocol()))
            return false;
        throw new IOException("Cannot transfer to " + url + ": only file and ftp URLs are supported");
    }

    private static String getPath(URL url)
        throws IOException
    {
        // "+" is escaped first because URLDecoder turns "+" into a space, while in a URL path it
        // is a literal plus. "a+b%20c" decodes to "a+b c".
        return URLDecoder.decode(url.getPath().replace("+", "%2B"), "UTF-8");
    }

    private static FtpClientSession connect(URL url)
        throws IOException
    {
        // An unset or empty user logs in as anonymous, with an empty password unless one was set.
        String user = ftpUser != null && ftpUser.length() > 0 ? ftpUser : "anonymous";
        // getPort gives -1 when the URL has no port, and that value is passed on as is.
        FtpClientSession session = new FtpClientSession(url.getHost(), url.getPort(), user, ftpPassword != null ? ftpPassword : "");
        if (!session.connect())
        {
            String reply = session.getReply();
            // The reply is read before disconnecting, and the session is closed before the
            // exception so it does not stay open.
            session.disconnect();
            throw new IOException("FTP login as " + user + " to " + url.getHost() + " failed: " + reply);
        }
        return session;
    }

    private static String ftpUser;
    private static String ftpPassword;
}
