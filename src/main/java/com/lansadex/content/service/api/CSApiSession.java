package com.lansadex.content.service.api;

import java.io.Serializable;

/**
 * A representation of a content service API connection session.
 * 
 */
public class CSApiSession implements Serializable
{
    private String _sessionId;
	private int _userId;
	private String _username;
	private String _locale;
	
	 /**
	  * The locale is not set here and stays null until setLocale is called.
	  */
	 public CSApiSession( String sessionId, int userId, String username )
	{
	    _sessionId = sessionId;
		_userId = userId;
		_username = username;
	}
	 
	 /**
	  * Returns the session identifier for this session. This string uniquely identifies
	  * the session against this instance of the Content Service.
	  */
	 public String getSessionId()
	 {
	     return _sessionId;
	 }

	public int getUserId(){ return _userId; }
	
	public String getUserName()
	{
		return _username;
	}
	
	/**
	 * null if the default system locale is used
	 * Locale string contains strings like : en_US, en, de, etc
	 */
	public String getLocale()
	{
	    return _locale;
	}
	
	/**
	 * Sets the content localization to a particular locale.
	 */
	public void setLocale( String lang )
	{
	    _locale = lang;
	}

}
