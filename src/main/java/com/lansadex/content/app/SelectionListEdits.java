package com.lansadex.content.app;

import java.util.ArrayList;
import java.util.List;

/**
 SelectionListEdits holds the editable properties of a
 <code>SelectionList</code>.
*/

public class SelectionListEdits
	implements Cloneable
{
	
	/**
	The name of the <code>SelectionList</code>.
	*/
	public String name;

	/**
	The values for the <code>Items</code> in the 
	<code>SelectionList</code>.
	*/
	public List itemList;

	public Object clone()
	{
		SelectionListEdits dest;

		try
		{
			dest = (SelectionListEdits) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new RuntimeException("com.lansadex.content.app.SelectionListEdits.clone(): Unexpected CloneNotSupportedException");
		}

		dest.name = name;
		// The item list is copied so the editor and the caller never share one list; the strings
		// in it are shared.
		dest.itemList = new ArrayList(itemList);

		return dest;
	}

}
