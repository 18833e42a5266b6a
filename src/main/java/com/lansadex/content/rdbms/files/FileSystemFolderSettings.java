/*
 * Reads and writes a small XML settings file, named by FILENAME, that records a type and a
 * signature for a storage folder. read returns null when the file is absent. Otherwise it parses
 * the file with external entities off, requires a files root with non-empty type and signature
 * children, and maps each parse or I/O failure to a DataException. write serializes the two
 * current fields back in the same layout.
 */
package com.lansadex.content.rdbms.files;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.error.DataException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class FileSystemFolderSettings {
	
	public static FileSystemFolderSettings read(final String dir) throws DataException {
		final File file = getFile(dir);
		if (file.exists() == false) {
			return null;
		} else {
			try {
				final FileSystemFolderSettings settings = new FileSystemFolderSettings();
				final SAXBuilder builder = new SAXBuilder();
				// External general and parameter entities are disabled so the parser does not
				// expand outside content named in the file.
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				final Document document = builder.build(file);
				final Element root = document.getRootElement();
				// A root other than files fails with the found name in the message arguments.
				if ("files".equals(root.getName()) == false) {
					throw new DataException("DataFolderSettingsRootNameBad", new String[] {dir, root.getName() + ""});
				}
				settings.type = getValue(file, root, "type");
				settings.signature = getValue(file, root, "signature");
				return settings;
			} catch (JDOMException e) {
				e.printStackTrace(ContentSystem.err);
				throw new DataException("DataFolderSettingsReadFailed", new String[] {file.getPath()});
			} catch (IOException io) {
				io.printStackTrace(ContentSystem.err);
				throw new DataException("DataFolderSettingsReadFailed", new String[] {file.getPath()});
			}
		}
	}
	/**
	 * getTextNormalize trims and collapses whitespace, so a child holding only spaces yields an
	 * empty string and fails as DataFolderSettingsValueEmpty.
	 */
	private static String getValue(final File file, final Element root, final String name) throws DataException {
		final Element child = root.getChild(name);
		if (child == null) {
			throw new DataException("DataFolderSettingsValueMissing", new String[] {file.getPath(), name});
		}
		final String value = child.getTextNormalize();
		if (value == null || value.length() == 0) {
			throw new DataException("DataFolderSettingsValueEmpty", new String[] {file.getPath(), name});
		}
		return value;
	}
	public void write(final String dir) throws DataException {
		write(getFile(dir));
	}
	/**
	 * Overwrites the file with a files root holding type and signature, indented two spaces with
	 * the platform line separator.
	 */
	public void write(final File file) throws DataException {
		final Element root = new Element("files");
		root.addContent(new Element("type").setText(type));
		root.addContent(new Element("signature").setText(signature));
		final Document doc = new Document(root);
		OutputStream os = null;
		try {
			os = new FileOutputStream(file);
			XMLOutputter xo = new XMLOutputter();
			xo.setIndent("  ");
			xo.setNewlines(true);
			xo.setLineSeparator(System.getProperty("line.separator"));
			xo.setTextNormalize(true);
			xo.output(doc, os);
			os.flush();
			os.close();
			// Nulling the stream after a successful close keeps the finally block from closing it
			// again; after a failure that block closes it quietly.
			os = null;
		} catch (IOException e) {
			e.printStackTrace(ContentSystem.err);
			throw new DataException("DataFolderSettingsWriteFailed", new String[] {file.getPath()});
		} finally {
			if (os != null) {
				try { os.close(); } catch (Throwable x) { }
			}
		}
	}
	public static void delete(final String dir) {
		new File(dir + FILENAME).delete();
	}
	/**
	 * The folder string is joined directly to FILENAME, so "data/" gives "data/files.xml" while
	 * "data" gives "datafiles.xml".
	 */
	public static File getFile(final String dir) {
		return new File(dir + FILENAME);
	}
	
	public String getType() {
		return type;
	}
	public void setType(final String type) {
		this.type = type;
	}
	public String getSignature() {
		return signature;
	}
	public void setSignature(final String signature) {
		this.signature = signature;
	}
	public static final String FILENAME = "files.xml";
	
	private String type = null;
	private String signature = null;
}
