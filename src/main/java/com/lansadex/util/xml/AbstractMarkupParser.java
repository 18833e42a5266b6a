/*
 * Lets subclasses implement only Reader parsing; string input is wrapped in a StringReader and
 * passed to that method.
 */
package com.lansadex.util.xml;

import com.lansadex.content.template.hpslang.parse.Parsenode;

import java.io.Reader;
import java.io.StringReader;

public abstract class AbstractMarkupParser implements MarkupParser {

	public Parsenode.Content parse(String source)
	{
		return parse(new StringReader(source));
	}
	
	public abstract Parsenode.Content parse(Reader source);
}
