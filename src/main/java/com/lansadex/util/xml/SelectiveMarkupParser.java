package com.lansadex.util.xml;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.template.hpslang.parse.CharStream;
import com.lansadex.content.template.hpslang.parse.MarkedXmlParser;
import com.lansadex.content.template.hpslang.parse.ParseException;
import com.lansadex.content.template.hpslang.parse.Parsenode;
import com.lansadex.content.template.hpslang.parse.ReaderCharStream;
import com.lansadex.content.template.hpslang.parse.TagmatchCompilerStage;

import java.io.Reader;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 * A MarkupParser which selects only a subset of the encountered tags 
 * to remain in parsed form in the result.  Any non-selected tags (i.e.
 * not matching a given regular expression), will remain in unparsed
 * character-string form.
 *
 */
public class SelectiveMarkupParser extends AbstractMarkupParser {

	private final String tagnamePattern;
	
	
	public SelectiveMarkupParser(String tagnamePattern)
	{
		this.tagnamePattern = tagnamePattern;
		// check the regexp syntax
		try {
			// The pattern is compiled once here so that syntax errors show up at construction
			// time; it is compiled again, wrapped in an anchor, for each parse.
			new RE(tagnamePattern);
		}
		catch (RESyntaxException e) {
			throw new ContentRuntimeException("Regular Expression check '" + tagnamePattern +"'", e);
		}
	}

	
	@Override
	public Parsenode.Content parse(Reader source)
	{
		Parsenode.Content root = null;
		try {
			// Matching '<' characters are swapped for the parser's marker char, so MarkedXmlParser
			// parses only the selected tags and keeps all other markup as text.
			Reader markingReader = new TagMarkingReader(source, tagnamePattern, MarkedXmlParser.getMarkerChar());
			CharStream markedSourceCharStream = new ReaderCharStream(markingReader);
			MarkedXmlParser parser = new MarkedXmlParser(markedSourceCharStream);
			root = parser.rootContent();
			root = (new TagmatchCompilerStage()).transformParsetree(root);
		}
		catch (ParseException e) {
			throw new ContentRuntimeException("SelectiveMarkupParser caught: " + e);
		}
		catch (RESyntaxException e) {
			// TagMarkingReader compiles the pattern again and can throw this, although the
			// constructor has already checked the pattern.
			throw new ContentRuntimeException("SelectiveMarkupParser caught: " + e);
		}
		return root;		
	}
}
