package com.lansadex.content.app;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.ImplementationManager;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.util.DataAccessHelper;
import com.lansadex.content.publish.Publisher;
import com.lansadex.content.util.file.FileUtilities;

import java.util.ArrayList;
import java.util.List;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

public class ImageLinkFixer {
	
	/**
	 * This prefix marks links that were rewritten for the editor, and it must be identical in the
	 * add and remove passes for a round trip to work.
	 */
	public static String LINKURL_PREFIX = "http://contentlinks.example";
	private static boolean debug = ContentSystem.getBoolProperty("imagelink.debug.enabled", false);
	
	private ContentItem item = null;
	private boolean enabled = false;
	private String workingDir = "";
	private String previewUrl = "";
	private String altPreviewUrl  = "";
	private RE reImage = null;
	private RE reLink = null;
	private List invalidLinkList = null;
	private DataAccessHelper daHelper = null;
	
	private int numLinks = 0;
	private int numImages = 0;
	
	public interface PathCallback {		
		public String replacePath(String path);
	}
	
	/**
	 * Constructor
	 * @param item
	 */
	public ImageLinkFixer(ContentItem item, Site site) {
		// look to see if link insertion feature is enabled:
		boolean links_enabled = ContentSystem.getBoolProperty("ContentInsertLinks", true);
		// When the feature is off, or the item has a system type, enabled stays false and every
		// fix method returns its input unchanged.
		if (links_enabled) {
			this.item = item;
			try {
				ContentType type = (ContentType)item.getType();			
				// check if item has system type.. do not proceed:
				if (!type.isSystemType()) {		
					this.daHelper = new DataAccessHelper(site);
					initialize();
				}
			} catch (Exception e) {
				// Any failure while setting up leaves link fixing disabled rather than failing the
				// caller.
				trace("ImageLinkFixer exception="+e);
				enabled = false;
			}
		}
	
	}
	
	/**
	 * This method attempts to work out the scenario where the content is being
	 * worked on in a workingDir in a subdirectory, but when it is certified the items
     * end up in a new parent directory - so the previewUri must be updated accordingly.
	 * 
	 * Eg. workingDir="/A/B/C" and previewUrlDir = "/X/B/C"
	 * ==> then must adjust previewUrl = "/X/"
	 */
	private static String findPreviewUrl(String workingDir, String previewDir) {
		
		StringBuffer working = new StringBuffer(workingDir.toLowerCase());
		StringBuffer preview = new StringBuffer(previewDir.toLowerCase());
		// Both strings are reversed so the loop compares matching suffixes. For example, with
		// workingDir /a/b/c/ and preview /x/b/c/ the shared suffix is "/b/c/" (5 chars), which
		// leaves "/x", and the slash is put back to give "/x/".
		working.reverse();
		preview.reverse();
		
		// compare characters until they diverge
		int i=0;
		for (i=0; (i<preview.length() && i<working.length()); i++) {
			if (preview.charAt(i) == working.charAt(i))
				continue;
			break;
		}
		
		String path = "";
		// If the last characters already differ, nothing is shared and the whole preview directory
		// is kept.
		if (i==0) {
			// nothing matched, use whole previewDir:
			path = previewDir;			
		} else {
			// cut out the matching pieces:
			path = previewDir.substring(0, previewDir.length()-i);
			if (!path.endsWith("/"))
				path += "/";
		}
			
		return path;		
	}
	
	/**
	 * Initializes the object for the current file being managed
	 */
	private void initialize() throws Exception {
		enabled = true;
		
		// get fully qualified preview uri for the container of this asset
		Publisher pub = (Publisher)ImplementationManager.getImplementationFor(Publisher.class);
		// The preview URL always ends in a slash before the search, so the working directory,
		// which also ends in one, can match as a path segment.
		String previewUrlDir = pub.getPreviewUrl(item.getContainer()).toString();
		
		
		// make sure the preview url ends with a slash:
		if (!previewUrlDir.endsWith("/"))
			previewUrlDir += "/";
					
		// get the container path part of the item:
		workingDir = item.getPath("/");		
		workingDir = FileUtilities.getCanonicalPath(workingDir);
		// The root path "/" has length 1 and is left as it is, to avoid producing "//".
		if (workingDir.length()>1)
			workingDir += "/";
								
		trace("previewUrlDir="+previewUrlDir);
		trace("workingDir="+workingDir);
				
		// now find the content files container path in the previewUrl:
		int workingDirIndex = previewUrlDir.toLowerCase().indexOf(workingDir.toLowerCase());
		if (workingDirIndex == -1) {
			trace("unable to find workingDir in previewUrlDir...");
			previewUrl = findPreviewUrl(workingDir, previewUrlDir);			
			trace(":findPreviewUrl="+previewUrl);		
		}
		else 
			previewUrl = previewUrlDir.substring(0, workingDirIndex+1);
		
		
		// we store another previewUrl just before the area of interest incase the directory the 
		// asset is contained in is moved slightly up in the URI structure in the target location
		int lastPathIndex = previewUrl.lastIndexOf("/", (previewUrl.length()-2));
		if (lastPathIndex != -1) {
			// ".." followed by the last path component:
			altPreviewUrl = ".." + previewUrl.substring(lastPathIndex);
		}
		
		trace("previewUrl="+previewUrl);
		trace("altPreviewUrl="+altPreviewUrl);
		
		// Create our RE to parse the html
		try {
			reImage = new RE(getRegExForTag("img", "src"), RE.MATCH_SINGLELINE|RE.MATCH_CASEINDEPENDENT);
			reLink = new RE(getRegExForTag("a", "href"), RE.MATCH_SINGLELINE|RE.MATCH_CASEINDEPENDENT);
		} catch (RESyntaxException e) {
			// if the regex doesn't compile, link fixing is disabled
			trace("parseImageTags() RE syntax ERROR:"+e);
			// A regex that fails to compile disables fixing, leaving reImage and reLink unused.
			enabled = false;
		}
	}	
	
	private String getRegExForTag(String tag, String attribute) {
		// we need to match things like:
		//  <IMG height="71" src="/Capabilities/Management/Assets/policymap0.gif" width="565">
		//  <IMG src="pset9b00.gif" width="330" height="217">
		//
		return "<"+tag+"[ \n\t\r][^>]*?"+attribute+"=(.*?\\.[A-Za-z\"\']*?)([ >\t\n])";  // match root,ext,terminator
	}
	
	
	/**
	 * Fixes up all links in a string coming in from the html editor pane that need to be fixed up 
	 * before saving - they are currently being displayed as image links or relative html paths and we want to save 
	 * them as plain relative paths ... example:
	 * 
	 *     <A HREF='http://contentlinks.example/Capabilities/Management/Assets/testdir/whitepaper.html'> =>
	 *     <A HREF='./testdir/whitepaper.html'>
	 */
	public String fixLinksFromEditor(String inputString) {
		trace("fixLinksFromEditor()");
		// The counters are reset on each call, so getNumLinks and getNumImages report only the
		// last fix call.
		numLinks = 0;
		numImages = 0;

		if (enabled) {
			// images:
			if (inputString != null && !inputString.equals(""))
				inputString = parseText(reImage, inputString, new ImageLinkRemoveUrl());
			
			// links:
			if (inputString != null && !inputString.equals(""))
				inputString = parseText(reLink, inputString, new LinkRemoveUrl());
		}
		
		return inputString;
	}
	
	/**
	 * Fixes up all paths in a string coming in from the content system that need to be fixed up 
	 * before being displayed in the html editor pane
	 * 
	 * Before the text goes into the Editor control, we try to cajole the html into containing 
	 * valid links to the files.
	 * example:
	 * <A HREF='whitepaper.html'>
	 *  =>
	 * <A HREF='http://testhost/Capabilities/Management/Assets/testdir/whitepaper.html>
	 */
	public String fixImagePathsForEditor(String inputString) {
		trace("fixImagePathsForEditor()");	
		numLinks = 0;
		numImages = 0;
			
		if (enabled) {
			// images:
			if (inputString != null && !inputString.equals(""))
				inputString = parseText(reImage, inputString, new ImageLinkAddUrl());
				
			// links:
			if (inputString != null && !inputString.equals(""))
				inputString = parseText(reLink, inputString, new LinkAddUrl());
		}
		return inputString;
	}
	
	/**
	 * Validates all the links in the given text. Returns a List of link paths that
	 * do not reference existing Content items.
	 */	
	public List validateLinksFromEditor(String inputString) {
		trace("validateLinksFromEditor()");	
		// A new list is made on every call, so a list returned earlier is never changed by a later
		// call.
		invalidLinkList = new ArrayList();
		
		if (enabled) {	
			// links:
			if (inputString != null && !inputString.equals(""))
				parseText(reLink, inputString, new LinkValidate());
		}
		
		return invalidLinkList;
	}
	
	public int getNumLinks() {
		return numLinks;
	}
	
	public int getNumImages() {
		return numImages;
	}
	
	/**
	 * Parses the html looking for the given regular expression and calling the PathCallback
	 * to do the dirty work.
	 */
	private String parseText(RE re, String strHtml, PathCallback callback) {
		trace("parseText()");		
		
		// Look for our search string in the strHTML findex will track our search index
		int findex = 0;
		StringBuffer html = new StringBuffer(strHtml.length());

		// run the regex, looking for a match
		boolean fFound = re.match(strHtml);
		// Each further search starts where the previous whole match ended, so matches never
		// overlap.
		for (;fFound;fFound = re.match(strHtml,findex)) {
			/*
			 * For maximum flixibility, this is building the complete match one item
			 * at a time and just plunking those items in the output strHTML,
			 * so that you don't loose anything from the match
			 * such as < src="" absmiddle> and write it back out again
			 */

			String imageTag = re.getParen(0);
			trace(".imageTag-"+imageTag);
			re.getParenStart(0);
			
			// now we have the whole "<xx ... yyy=/zzz.gif" - get the details out:
			String attribute = re.getParen(1);
			trace(".attribute-"+attribute);
			int start = re.getParenStart(1);
			
			// copy the start of html snippet until the attribute to be replaced:
			html.append(strHtml.substring(findex, start));

			// A tag that contains '#' (an anchor or fragment) is copied through with its value
			// unchanged.
			if (imageTag.indexOf("#") == -1) {									
				// call the callback below:
				attribute = FileUtilities.trimQuotes(attribute);
				attribute = callback.replacePath(attribute);
				attribute = FileUtilities.addQuotes(attribute);
			}
			html.append(attribute);
			
			// Insert the terminator
			html.append(re.getParen(2));
	
			// update the starting point, and carry on
			findex = re.getParenEnd(0);
		}
		
		// findex stays 0 only if nothing matched, so the input string is returned as it is.
		if (findex == 0) {			
			trace("No matches!");
			return strHtml;
		}
		
		// plonk the rest of it in the html returned
		html.append(strHtml.substring(findex));
			
		return html.toString();
	}
	
	/**
	 * This method is used for maximum flexibility. It allows the paths to be
	 * changed:
	 * from: "http://testhost/Capabilities/Management/Assets/testdir/mytree.bmp"
	 * to: "/testdir/mytree.bmp"
	 * but if: "/testdir/gladius.gif" -> no change
	 */
	public class ImageLinkRemoveUrl implements PathCallback {
		public String replacePath(String path) {
			trace(".callback, remove image url for:"+path);
			
			String previewUrlMatch = "";
			// The primary preview URL is tried before the alternate "../" form.
			if (path.startsWith(previewUrl))
				previewUrlMatch = previewUrl;
			else if (path.startsWith(altPreviewUrl))
				previewUrlMatch = altPreviewUrl;
				
			if (!"".equals(previewUrlMatch)) {												
				// this asset must be contained in the URL:
				// just grab the absolute path from the previewUrl (keep leading slash):
				String absPath = path.substring(previewUrlMatch.length()-1, path.length());
				
				trace("absPath="+absPath);
						
				// replace the absolute path with a relative path:
				path = FileUtilities.relativePath(workingDir, absPath);
						
				trace("..replace with:"+(path));
				
				numImages++;
			} 
			return path;
		}
	}
	
	/**
	 * This method is used for maximum flexibility. It allows the paths to be
	 * changed:
	 * from: "/testdir/mytree.bmp"
	 * to: "http://testhost/Capabilities/Management/Assets/testdir/mytree.bmp"
	 */
	public class ImageLinkAddUrl implements PathCallback {
		public String replacePath(String path) {
			trace(".callback, add image url for:"+path);
						
			// Only relative paths are changed; URLs and root-relative paths are left as they are.
			if (!FileUtilities.isUrl(path) && !path.startsWith("/")) {
				// this path is relative, make it absolute in the prevUrl:
				String absPath = FileUtilities.absolutePath(workingDir, path);
									
				// make a full uri, stripping the ending slash of the preview url
				path = previewUrl.substring(0, previewUrl.length()-1) + absPath;
						
				trace("absPath="+absPath);					
							
				trace("..replaceWith:"+(path));
				numImages++;
			}
			return path;		
		}
	}
	
	/**
	 * This method allows the paths to be changed:
	 * from: "/testdir/whitepaper.html"
	 * to: "http://testhost/Capabilities/Management/Assets/testdir/whitepaper.html"
	 */
	public class LinkAddUrl implements PathCallback {
		public String replacePath(String path) {
			trace(".callback, add link for:"+path);
			
			// if it is a relative path, then convert it to a hyperlink url:
			if (!FileUtilities.isUrl(path) && !path.startsWith("/")) {
				// this path is relative, make it absolute in the prevUrl:
				String absPath = FileUtilities.absolutePath(workingDir, path);
				// make a full uri with the link prefix:
				path = LINKURL_PREFIX + absPath;					
				trace("absPath="+absPath);											
				trace("..replaceWith:"+(path));
				numLinks++;
			}
			return path;
		}
	}

	/**
	 * This method allows the paths to be changed:
	 * from: "http://testhost/Capabilities/Management/Assets/testdir/whitepaper.html"
	 * to: "whitepaper.html"
	 */
	public class LinkRemoveUrl implements PathCallback {	
		public String replacePath(String path) {
			trace(".callback, remove link url for:"+path);
			
			// if it starts with the link prefix, then convert it to a relative path:
			if (path.startsWith(LINKURL_PREFIX)) {															
				// just grab the absolute path from the link:
				String absPath = path.substring(LINKURL_PREFIX.length(), path.length());
				
				trace("absPath="+absPath);
		
				// replace the absolute path with a relative path:
				path = FileUtilities.relativePath(workingDir, absPath);
							
				trace("..replace with:"+(path));
				numLinks++;
			}
			return path;
		}
	}

	/**
	 * This method can be used to verify if this html link absPath refers to an 
	 * existing content item.
	 */
	public class LinkValidate implements PathCallback {	
		public String replacePath(String path) {
			trace(".callback, validate link url for:"+path);
			// only links starting with the link prefix are checked:
			if (path.startsWith(LINKURL_PREFIX)) {															
				// just grab the absolute path from the link:
				String absPath = path.substring(LINKURL_PREFIX.length(), path.length());
				
				trace("Verify item:"+absPath);
				
				// does user refer to plain html doc without .html extension?  
				// if so then strip for further processing:
				String altPath = null;
				// A link to x.html also counts as valid when an item named x exists without the
				// extension.
				if (absPath.endsWith(".html") || absPath.endsWith(".htm")) {
					altPath = absPath.substring(0,absPath.lastIndexOf("."));
					trace("altPath="+altPath);
				}
				
				// The link is reported only when neither the path as written nor its
				// extension-less form exists.
				if  (!daHelper.doesContentItemExist(absPath) &&
					(altPath == null || !daHelper.doesContentItemExist(altPath)))
			 	 {
					// neither the path nor the path without the html extension is an existing item
					trace("..does NOT exist");
					invalidLinkList.add(absPath);
				} else
					trace("..OK");
			}
			// Validation never rewrites, so the path comes back unchanged.
			return path;
		}
	}
	private static void trace(String s) {
		if (debug)
			ContentSystem.debug.println("ImageLinkFixer:"+s);
	}
	
}
