package com.lansadex.util.http;

/**
 * Detailed summary information about a particular client browser. 
 * Currently, the only stats recorded are: browser name, version,
 * hosting platform, and basic compatability ok's. A set of constants
 * is provided for comparing the return values of <code>getBrowserName</code>
 * and <code>getBrowserPlatform</code>.
 *
 */
public class BrowserInfo
{
	/** User agent string as seen in HTTP communication (i.e. the "User-Agent" header).*/
	private String userAgentString = "";

	/** String identifying the name of the browser. */
	private String browserName = "";
	
	/** Number identifying the version of the browser. */
	private float browserVersion = 1.0f;
	
	/** String identifying the hosting platform. */
	private String browserPlatform = "unknown";
	
	/** Flag indicating the level of compatability.*/
	private boolean javascriptOK = false;

	/** Flag indicating the level of compatability.*/
	private boolean cssOK = false;

	/** Flag indicating the level of compatability.*/
	private boolean fileUploadOK = false;
	
	/** Flag indicating the availability of WebDav support in the client. */
	private boolean webDavOK = false;

	/** Flag indicating the level of compatability.*/
	private boolean richTextEditorOK = false;

	/** String value representing a particular browser as returned by <code>getBrowserName</code>. */
	public final static String MSIE = "MSIE";
	
	/** String value representing a particular browser as returned by <code>getBrowserName</code>. */
	public final static String OPERA = "Opera";
	
	/** String value representing a particular browser as returned by <code>getBrowserName</code>. */
	public final static String NETSCAPE = "Netscape";
	
	/** String value representing a particular browser as returned by <code>getBrowserName</code>. */
	public final static String MOZILLA = "Mozilla";
	
	/** String value representing a particular browser as returned by <code>getBrowserName</code>. */
	public final static String SAFARI = "Safari";
	
	/** String value representing a particular browser as returned by <code>getBrowserName</code>. */
	public final static String FIREFOX = "Firefox";

	/** String value representing a particular platform as return by the <code>getBrowserPlatform</code> method. */
	public final static String WINDOWS = "Windows";
	
	/** String value representing a particular platform as return by the <code>getBrowserPlatform</code> method. */
	public final static String UNIX = "Unix";
	
	/** String value representing a particular platform as return by the <code>getBrowserPlatform</code> method. */
	public final static String MACINTOSH = "Macintosh";
	
	/** String value representing a special agent string.*/
	public final static String LANSADEX = "Lansadex";
	
//	-------------------------------------------------------------------------
	/**
	 * Synthesize a new Browser summary Object. Parse the agent string for
	 * useful information and place it in the respective data members.
	 *
	 * @param userAgentString User-Agent string as seen in HTTP communication.
	 */
    public BrowserInfo(String userAgentString)
    {
        // The string must be non-null and contain a '/' before the first space or end, since
        // parse() takes the product token from index 0 up to the first '/'; without a '/',
        // substring(0, -1) throws StringIndexOutOfBoundsException out of this constructor.
        this.userAgentString = userAgentString;
        parse();
    }
//	-------------------------------------------------------------------------
	/**
	 * Is CSS support available?
	 *
	 * @return true if CSS can be used, false otherwise.
	 */
	public boolean isCssOK()
	{
		return cssOK;
	}
	
//	-------------------------------------------------------------------------
	/**
	 * Is file upload support available?
	 *
	 * @return true if file upload can be used, false otherwise.
	 */
	public boolean isFileUploadOK()
	{
		return fileUploadOK;
	}

//	-------------------------------------------------------------------------
	/**
	 * Is javascript support available?
	 *
	 * @return true if Javascript can be used, false otherwise.
	 */
	public boolean isJavascriptOK()
	{
		return javascriptOK;
	}

//	-------------------------------------------------------------------------
	/**
	 * Is WebDAV (webfolders) support available?
	 * 
	 * @return true if WebDAV can be used, false otherwise.
	 */
	public boolean isWebDavOK()
	{		
		return webDavOK;
	}

//	-------------------------------------------------------------------------
	/**
	 * Is Rich Text Editor support available?
	 * @return true if Rich Text Editor can be used, false otherwise.
	 */
	public boolean isRichTextEditorOK()
	{
		return richTextEditorOK;
	}

//	-------------------------------------------------------------------------
	/**
	 * String representing the name of the browser.
	 *
	 * @return String representing one of the browser name constants, or the
	 *         product token at the start of the agent string.
	 */
	public String getBrowserName()
	{
		return browserName;
	}
	
//	-------------------------------------------------------------------------
	/**
	 * String representing the name of the underlying platform.
	 *
	 * @return String representing one of the browser platform constants, or unknown.
	 */
	public String getBrowserPlatform()
	{
		return browserPlatform;
	}
	
//	-------------------------------------------------------------------------
	/**
	 * Float representing the version of the browser.
	 *
	 * @return Float representing the browser version, or 1.0 if none could be parsed.
	 */
	public float getBrowserVersion()
	{
		return browserVersion;
	}
//	-------------------------------------------------------------------------
	/**
	 * User agent string as seen in HTTP communication.
	 *
	 * @return User-Agent HTTP header which contained this information.
	 */
	public String getUserAgentString()
	{
		return userAgentString;
	}
//	-------------------------------------------------------------------------
	/**
	 * Parse the user agent string and retrieve meaningful data from it.
	 */
	private void parse()
	{
		//	Defaults...
		int versionStartIndex = userAgentString.indexOf("/");
		int versionEndIndex = userAgentString.indexOf(" ");
		
		// The default name is the product token, e.g. "Mozilla/4.0 (compatible; MSIE 6.0)" gives
		// "Mozilla" before the later checks overwrite it.
		browserName = userAgentString.substring(0, versionStartIndex);
		
		try
		{
			String agentSubstring = null;
			// With no space the version runs to the end of the string, e.g. "Opera/9.0" gives
			// "9.0".
			if (versionEndIndex < 0)
			{
				agentSubstring = userAgentString.substring(versionStartIndex + 1);				
			}
			else
			{
				// If the first space comes before the first '/', this substring throws
				// StringIndexOutOfBoundsException, which the NumberFormatException catch does not
				// handle.
				agentSubstring = userAgentString.substring(versionStartIndex + 1, versionEndIndex);
			}
				
			browserVersion = toFloat(agentSubstring);
		}
		catch (NumberFormatException nfe) { }
		
		// Check for IE
		if ( userAgentString.indexOf(MSIE) != -1 )
		{
			// The +1 skips the separator after the token, so "MSIE 6.0;" starts the version at
			// "6.0".
			versionStartIndex = userAgentString.indexOf(MSIE) + MSIE.length() + 1;
			// If no ';' follows, the end index is -1 and substring throws
			// StringIndexOutOfBoundsException rather than keeping the default version.
			versionEndIndex = userAgentString.indexOf(";", versionStartIndex);
			 
			browserName = MSIE;
			try
			{
				browserVersion = toFloat(userAgentString.substring(versionStartIndex,
					versionEndIndex));
			}
			catch (NumberFormatException nfe) { }
		}

		// Check for Opera
		if ( userAgentString.indexOf(OPERA) != -1 )
		{
			// The checks run in this order and each later match overwrites name and version, so an
			// agent naming both Opera and MSIE ends up as Opera.
			versionStartIndex = userAgentString.indexOf(OPERA) + OPERA.length() + 1;
			versionEndIndex = userAgentString.indexOf(" ", versionStartIndex);

			if ( versionEndIndex == -1 )
			{
				versionEndIndex = userAgentString.length();
			}
			 
			browserName = OPERA;
			try
			{
				browserVersion = toFloat(userAgentString.substring(versionStartIndex,
					versionEndIndex));
			}
			catch (NumberFormatException nfe) { }
		}

		// Check for Netscape
		if ( userAgentString.indexOf(NETSCAPE) != -1 )
		{
			versionStartIndex = userAgentString.indexOf(NETSCAPE) + NETSCAPE.length() + 1;
			versionEndIndex = userAgentString.indexOf(" ", versionStartIndex);

			if ( versionEndIndex == -1 )
			{
				versionEndIndex = userAgentString.length();
			}
			 
			browserName = NETSCAPE;
			try
			{
				browserVersion = toFloat(userAgentString.substring(versionStartIndex,
					versionEndIndex));
			}
			catch (NumberFormatException nfe) { }
		}
		
		// Check for Firefox
		if ( userAgentString.indexOf(FIREFOX) != -1 )
		{
			versionStartIndex = userAgentString.indexOf(FIREFOX) + FIREFOX.length() + 1;
			versionEndIndex = userAgentString.indexOf(" ", versionStartIndex);

			if ( versionEndIndex == -1 )
			{
				versionEndIndex = userAgentString.length();
			}
			 
			browserName = FIREFOX;
			try
			{
				browserVersion = toFloat(userAgentString.substring(versionStartIndex,
					versionEndIndex));
			}
			catch (NumberFormatException nfe)
			{
				try
				{
					// Versions such as 1.5.1 or 1.5.2 are reduced to their
					// major version 1.5: the substring ends at the second '.'
					browserVersion = toFloat(userAgentString.substring(versionStartIndex,
						userAgentString.indexOf(".", userAgentString.indexOf(".", versionStartIndex) + 1)));
				}
				catch (NumberFormatException nfe0) { }
			}
		}
		
		// Check for Safari
		if ( userAgentString.indexOf(SAFARI) != -1 )
		{
			versionStartIndex = userAgentString.indexOf(SAFARI) + SAFARI.length() + 1;
			versionEndIndex = userAgentString.indexOf(" ", versionStartIndex);

			if ( versionEndIndex == -1 )
			{
				versionEndIndex = userAgentString.length();
			}
			 
			browserName = SAFARI;
			try
			{
				browserVersion = toFloat(userAgentString.substring(versionStartIndex,
					versionEndIndex));
			}
			catch (NumberFormatException nfe)
			{
				try
				{
					// Versions such as 100.1.1 or 100.1.2 are reduced to their
					// major version 100.1: the substring ends at the second '.'
					browserVersion = toFloat(userAgentString.substring(versionStartIndex,
						userAgentString.indexOf(".", userAgentString.indexOf(".", versionStartIndex) + 1)));
				}
				catch (NumberFormatException nfe0) { }
			}
		}

		// Agent strings containing ";Nav" are treated as Netscape
		if ( userAgentString.indexOf(";Nav") != -1 )
		{
			// This runs after all product checks, so it overrides any name they set, but leaves
			// the version they parsed.
			browserName = NETSCAPE;
		}	

		// Determine the underlying platform		
		if ( userAgentString.indexOf("Windows") != -1 ||
			 userAgentString.indexOf("WinNT") != -1 || 
			 userAgentString.indexOf("Win98") != -1 || 
			 userAgentString.indexOf("Win95") != -1 )
		{				
			// Windows is tested first, so an agent naming both Windows and Mac is reported as
			// Windows.
			browserPlatform = WINDOWS;			
		}
		else if ( userAgentString.indexOf("Mac") != -1 )
		{
			browserPlatform = MACINTOSH;
		}
		else if ( userAgentString.indexOf("X11") != -1 )
		{
			browserPlatform = UNIX;
		}
		
		// Special agent string (mapped to MSIE 6.0 on Windows)
		if ( userAgentString.indexOf(LANSADEX) != -1 )
		{
			// Placed after the platform and product checks so it overrides every value they set.
			browserName = MSIE;
			browserVersion = 6.0f;
			browserPlatform = WINDOWS;
		}
		
		// Determine the compatability levels of this browser
		if ( browserName == MSIE )
		{
			if ( browserVersion >= 4 )
			{
				javascriptOK = true;
				fileUploadOK = true;
				cssOK = true;
				
				// WebDAV and the rich text editor are granted only to MSIE 5 or later on Windows;
				// 5.5 is needed for the editor.
				if ( browserPlatform == WINDOWS && browserVersion >= 5)
				{
					webDavOK = true;
					
					if (browserVersion >= 5.5)
					{
						richTextEditorOK = true;
					}
				}
			}
		}
		else if ( browserName.equals(MOZILLA) || browserName.equals(NETSCAPE) )
		{
			if ( browserVersion >= 3 )
			{
				javascriptOK = true;
				fileUploadOK = true;
				
				if ( browserVersion >= 4 )
				{
					cssOK = true;
					
					// Plain Mozilla gets the editor from version 4; Netscape needs version 7.
					if ( browserName.equals(MOZILLA) || browserVersion >= 7 )
					{
						richTextEditorOK = true;
					}
				}
			}
		}
		else if (browserName == FIREFOX)
		{
			if ( browserVersion >= 1 )
			{
				javascriptOK = true;
				fileUploadOK = true;
				cssOK = true;
				richTextEditorOK = true;
			}
		}
		else if (browserName == SAFARI)
		{
			// Safari always gets JavaScript and file upload whatever its version; CSS needs
			// version 100 or more.
			javascriptOK = true;
			fileUploadOK = true;
			
			if ( browserVersion >= 100 )
			{
				cssOK = true;
			}
		}
		else if (browserName == OPERA)
		{
			if ( browserVersion >= 3 )
			{
				javascriptOK = true;
				fileUploadOK = true;
				cssOK = true;
			}
		}
	}
//	-------------------------------------------------------------------------
	private float toFloat(String value)
	{
		// Throws NumberFormatException on text such as "1.5.1"; callers catch it and keep the
		// previous version.
		return (Float.valueOf(value)).floatValue();
	}
//	-------------------------------------------------------------------------
}
