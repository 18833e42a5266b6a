package com.lansadex.content.interchange;

import com.lansadex.content.ContentException;
import com.lansadex.content.data.Folderable;

/**
** Given a Folderable object, implementers of this interface can provide the URL
** that a Web browser needs to preview that object.
**/
public interface HtmlLinkGenerator
{

//***************************
//*** Public Interface
//***************************

	public String getLinkForObject( Folderable object, boolean host ) throws ContentException;

}
