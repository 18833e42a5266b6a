package com.lansadex.content.client.http;

/**
 * Text utility methods for escaping and unescaping HTML special characters.
 */
public class HtmlText {
    /**
     * Replaces characters that have special meaning in html with entity references.  If the given String
     * is <code>null</code>, then an empty String is returned.  The characters replaced by this routine include:
     * <table columns=2>
     *   <tr><td>Character</td><td>Replaced With</td></tr>
     *   <tr><td>'</td><td>&#39;</td></tr>
     *   <tr><td>"</td><td>&quot;</td></tr>
     *   <tr><td>&</td><td>&amp;</td></tr>
     *   <tr><td><</td><td>&lt;</td></tr>
     *   <tr><td>></td><td>&gt;</td></tr>
     * </table>
     *
     * @param text a String to be escaped
     * @return an escaped version of the given String with &#39 replacing single quotes, &quot; replacing double
     * quotes, &amp; replacing ampersands, &lt; replacing less than symbols, and &gt; replacing greater than
     * symbols.
     * @see  #unescape
     */
    static public String escape(String text) {
        if (text == null) {
            return "";
        }
        
        int len = text.length();
        // Double capacity is only an initial size; entities can grow the text up to six times, and
        // the buffer expands as needed.
        StringBuffer sb = new StringBuffer(2*len);
        for (int i=0; i < len; i++) {
            char c = text.charAt(i);
            // Ampersand is escaped along with the other characters in one pass, so existing entity
            // text such as "&lt;" becomes "&amp;lt;".
            if (c == '\'') {
                sb.append("&#39;");
            } else if (c == '\"') {
                sb.append("&quot;");
            } else if (c == '&') {
                sb.append("&amp;");
            } else if (c == '<') {
                sb.append("&lt;");
            } else if (c == '>') {
                sb.append("&gt;");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Replaces HTML entity references with the documented characters that those references represent.  If the
     * given String is <code>null</code>, then <code>null</code> is returned.  The entity references converted
     * by this routine include:
     * <table columns=2>
     *   <tr><td>Entity Reference</td><td>Replaced With</td></tr>
     *   <tr><td>&#39;</td><td>'</td></tr>
     *   <tr><td>&quot;</td><td>"</td></tr>
     *   <tr><td>&amp;</td><td>&</td></tr>
     *   <tr><td>&lt;</td><td><</td></tr>
     *   <tr><td>&gt;</td><td>></td></tr>
     * </table>
     *
     * @param text a String to be converted
     * @return a converted version of the given String
     * @see  #escape
     */
    static public String unescape(String text) {    
        if (text == null) {
            return null;
        }
        
        int len = text.length();
        StringBuffer sb = new StringBuffer(len);
        
        int pos = 0;
        int last = 0;
        // Text between entities is copied in whole runs rather than character by character.
        while ((pos=text.indexOf('&', last)) != -1) {
            sb.append(text.substring(last, pos));
            
            // Only the five listed entities are decoded; matching is exact and needs the trailing
            // semicolon.
            if (text.startsWith("&#39;", pos)) {
				sb.append('\'');
				last = pos + 5;
		    } else if (text.startsWith("&quot;", pos)) {
				sb.append('\"');
				last = pos + 6;
		    } else if (text.startsWith("&amp;", pos)) {
				sb.append('&');
				last = pos + 5;
		    } else if (text.startsWith("&lt;", pos)) {
				sb.append('<');
				last = pos + 4;
		    } else if (text.startsWith("&gt;", pos)) {
				sb.append('>');
				last = pos + 4;
		    } else {
				// An unrecognised ampersand is kept as is and scanning resumes one character
				// later, so "More &amp more" is unchanged.
				sb.append('&');
			    last = pos + 1;
            }
        }
        // Copies whatever follows the last ampersand, or the whole text when none was found.
        sb.append(text.substring(last, len));
        
        return sb.toString();
    }
    
    /** Main test runner */
    static public void main(String[] args) {
        System.out.println("Testing HtmlText start...");
        
        System.out.println( "Testing escape()..." );
        testEscape();
        
        System.out.println( "Testing unescape()..." );
        testUnescape();
        
        System.out.println("Testing HtmlText complete.");
    }
    
    /** Helper routine for testing escape() */
    static private void testEscape() {
        String[] input = {
            null,
            "No special chars",
            "'",
            "\"",
            "&",
            "<",
            ">",
            "'\"&<>",
            "&&&",
            "Some <stuff> & more 'stuff'."  
        };
        
        String[] expect = {
            null,
            "No special chars",
            "&#39;",
            "&quot;",
            "&amp;",
            "&lt;",
            "&gt;",
            "&#39;&quot;&amp;&lt;&gt;",
            "&amp;&amp;&amp;",
            "Some &lt;stuff&gt; &amp; more &#39;stuff&#39;."  
        };
        
        for (int i=0; i<input.length; i++) {
            String result = HtmlText.escape(input[i]);
            boolean success = compareStrings( result, expect[i] );
            System.out.println( 
                "  Test #" + i + ": "
                + "  input='" + input[i] + "' "
                + "  expected='" + expect[i] + "' "
                + "  actual='" + result + "' "
                + "\n  " + (success ? "OK" : "FAILED!") );
        }
    }

    /** Helper routine for testing unescape() */
    static private void testUnescape() {
        String[] input = {
            null,
            "No special chars",
            "&#39;",
            "&quot;",
            "&amp;",
            "&lt;",
            "&gt;",
            "&#39;&quot;&amp;&lt;&gt;",
            "&amp;&amp;&amp;",
            "Some &lt;stuff&gt; &amp; more &#39;stuff&#39;.",
            "More &amp more",
            "&",
        };
        
        String[] expect = {
            null,
            "No special chars",
            "'",
            "\"",
            "&",
            "<",
            ">",
            "'\"&<>",
            "&&&",
            "Some <stuff> & more 'stuff'.",
            "More &amp more",
            "&"
        };
        
        for (int i=0; i<input.length; i++) {
            String result = HtmlText.unescape(input[i]);
            boolean success = compareStrings( result, expect[i] );
            System.out.println( 
                "  Test #" + i + ": "
                + "  input='" + input[i] + "' "
                + "  expected='" + expect[i] + "' "
                + "  actual='" + result + "' "
                + "\n  " + (success ? "OK" : "FAILED!") );
        }
    }

    /**
     * Two nulls count as equal, letting the null test cases pass.
     */
    static private boolean compareStrings(String s1, String s2) {
        boolean same = false;
        if (s1 == null && s2 == null) {
            same = true;
        } else if (s1 != null && s2 != null) {
            same = s1.equals(s2);
        }
        return same;
    }
}
