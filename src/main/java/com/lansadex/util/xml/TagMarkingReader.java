package com.lansadex.util.xml;

import java.io.IOException;
import java.io.Reader;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;
import org.apache.regexp.ReaderCharacterIterator;

/**
 * A Reader that is wrapped around the input stream of the
 * MarkedXmlParser.  Its purpose is to find instances of "<foo>" or "</foo>" in 
 * the input char stream and replace the leading '<' with the marker char.
 * <p>
 * The set of tagnames for which the consumer wishes us to mark
 * occurrences of '<foo>' is set by the tagnamePattern
 * constructor argument.
 * 
 */
public class TagMarkingReader extends Reader {

	public static final char DEFAULT_MARKER_CHAR = (char)1;
	
	private Reader input;
	private ReaderCharacterIterator rci;
	private char markerChar;
	private RE acceptableTagnamePattern;

	
	/**
	 * 
	 * @param input the underlying reader
	 * @param tagnamePattern should be a regular expression that matches all tagnames for which this reader will mark
	 * @param markerChar the char written in place of the '<' of a matching tag
	 * @throws RESyntaxException
	 */
	public TagMarkingReader(Reader input, String tagnamePattern, char markerChar) throws RESyntaxException
	{
		// The pattern is wrapped in ^( )$ so that a whole tag name must match; "a|b" then cannot
		// accept "abc". Grouping keeps alternation inside the anchors.
		acceptableTagnamePattern = new RE("^(" + tagnamePattern + ")$");
		rci = new ReaderCharacterIterator(input);
		this.markerChar = markerChar;
		this.input = input;
	}
	public TagMarkingReader(Reader input, String tagnamePattern) throws RESyntaxException
	{
		this(input, tagnamePattern, DEFAULT_MARKER_CHAR);
	}
	
	/* (non-Javadoc)
	 * @see java.io.Reader#close()
	 */
	@Override
	public void close() throws IOException
	{
		input.close();
	}

	/* (non-Javadoc)
	 * @see java.io.Reader#read(char[], int, int)
	 */
	@Override
	public int read(char[] cbuf, int off, int len) throws IOException
	{
		int nRead = 0;
		if (len > 0) {
			// Returns -1 at end of stream only when len > 0; a call with len 0 returns 0.
			if (rci.isEnd(position)) {
				nRead = -1;
			}
			else {
				char c;
				int i = 0;
				for (i = 0; i < len && ! rci.isEnd(position); i++) {
					c = rci.charAt(position);
								
					if ('<' == c) {
						char c2;
						// consider an immediate next tagname at this point
						int j = 1;
						// Look-ahead reads past position without consuming it; j counts offsets
						// from the '<', and a '/' after it is skipped so closing tags are handled
						// like opening tags.
						if ('/' == (c2 = rci.isEnd(position + j) ? '\0' : rci.charAt(position + j++))) {
							c2 = rci.isEnd(position + j) ? '\0' : rci.charAt(position + j++);
						}
						if (isXmlLeaderChar(c2)) {
							StringBuffer buf = new StringBuffer();
							buf.append(c2);
							// The name runs until the first character that is not a name
							// character, such as '>', a space or '/'; past the end of the input
							// the look-ahead gives '\0', which ends it.
							while (isXmlNameChar(c2 = rci.isEnd(position + j) ? '\0' : rci.charAt(position + j))) {
								buf.append(c2);
								j++;
							}
							// Only the '<' itself is replaced; the name and the rest of the tag
							// are passed through unchanged by later iterations.
							if (acceptTagname(buf.toString())) { 
								//consider this an opening or closing tag for us...
								c = getMarkerChar();
							}
						}
					}
					
					cbuf[off + i] = c;
					position++;
				}
				nRead = i;
			}
		}
		return nRead;
	}

	private boolean isXmlLeaderChar(char c)
	{
		// Letters, '_' and ':' may start an XML name, but digits, '.' and '-' may not; that is why
		// the two checks are separate.
		return (Character.isLetter(c) || '_' == c || ':' == c);				
	}
	
	private boolean isXmlNameChar(char c)
	{
		return (isXmlLeaderChar(c) || Character.isDigit(c) || '.' == c || '-' == c);
	}
	
	public char getMarkerChar()
	{
		return markerChar;
	}
	
	/**
	 * Returns true if the candidate tagname is acceptable to us as meriting replacement with the marker char
	 * @param candidateTagname
	 * @return true if the whole tagname matches the tagname pattern
	 */
	public boolean acceptTagname(String candidateTagname)
	{
		return acceptableTagnamePattern.match(candidateTagname);
	}
	
	/**
	 * position is an absolute offset into the input, shared across read calls;
	 * ReaderCharacterIterator buffers the data, so look-ahead never consumes anything.
	 */
	private int position = 0;
}
