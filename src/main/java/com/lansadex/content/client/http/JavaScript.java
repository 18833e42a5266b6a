/*
 * Prepares arbitrary text for use inside generated JavaScript. escape percent-encodes every
 * character that is not a letter or digit. encode backslash-escapes text for a single-quoted
 * literal and breaks up closing script tags and pt tags, and createJSString wraps that output in
 * single quotes. encodeURL escapes only quotes and backslashes. The String overloads turn null
 * into an empty result and presize a StringBuffer; the StringBuffer overloads append in place and
 * return the same buffer.
 */
package com.lansadex.content.client.http;

public class JavaScript {

    public static String escape(String s) {
        if (s == null) {
            return "";
        }
        int len = s.length();
        // The capacity is twice the input length because each escaped character grows to at least
        // three characters.
        StringBuffer sb = new StringBuffer(len * 2);

        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            // Character.isLetterOrDigit is Unicode-aware, so a letter such as 'é' is copied
            // unchanged rather than encoded.
            if (Character.isLetterOrDigit(c))
                sb.append(c);
            else {
                sb.append('%');
                // toHexString gives lowercase hex with no leading zeros, so the switch below pads
                // it to a fixed shape.
                String hex = Integer.toHexString(c);
                // Tab (0x9) becomes "%09", '©' (0xa9) becomes "%a9", and em dash (0x2014) becomes
                // "%u2014". A three-digit code gets "u0" so it also has four hex digits.
                switch (hex.length()) {
                    case 1:
                        sb.append('0');
                        break;
                    case 3:
                        sb.append("u0");
                        break;
                    case 4:
                        sb.append('u');
                        break;
                }
                sb.append(hex);
            }
        }

        return sb.toString();
    }

    public static final String createJSString(String data) {
        if (data == null) {
            // For null the result is an empty quoted literal: two single quotes.
            return "''";
        }

        // The capacity allows for the two quotes plus 20% growth from escapes. For example, 50
        // characters give 2 + 50 + 10 = 62.
        int len = 2 + data.length() + (int) (0.2F * data.length());
        StringBuffer buf = new StringBuffer(len);
        buf = createJSString(data, buf);

        return buf.toString();
    }

    /**
     * data must be non-null, because encode calls text.length() on it directly.
     */
    public static final StringBuffer createJSString(String data, StringBuffer buf) {
        buf.append('\'');
        JavaScript.encode(data, buf);
        return buf.append('\'');
    }

    /**
     * JavaScript encoding method
     **/
    public static final String encode(String text) {
        if (text == null) {
            return "";
        }

        // Uses the same capacity estimate as createJSString, although no quotes are added here.
        int len = 2 + text.length() + (int) (0.2F * text.length());
        StringBuffer sb = new StringBuffer(len);
        JavaScript.encode(text, sb);
        return sb.toString();
    }

    public static StringBuffer encode(String text, StringBuffer sb) {
        int len = text.length();

        for (int x = 0; x < len; x++) {
            switch (text.charAt(x)) {
                case '<':
                    // split closing script tags and portal tags so they are not parsed inside the string
                    if ("</script>".regionMatches(true, 0, text, x, 9)) {
                        sb.append("</' + 'script>");
                        // The extra empty concatenation is appended only when the match starts
                        // within the first nine characters of the text.
                        if (x < 9) {
                            sb.append("' + '");
                        }
                        // Adding 8, plus the loop's own increment, skips all nine matched
                        // characters.
                        x += 8;
                    } else if ("<pt:".regionMatches(true, 0, text, x, 4)) {
                        // "<pt:" is emitted as the pieces "<p", "t:" and an empty string, so the
                        // tag text never appears intact. The later branches skip 3 and 4 extra
                        // characters in the same way.
                        sb.append("<p' + 't:' + '");
                        x += 3;
                    } else if ("</pt:".regionMatches(true, 0, text, x, 5)) {
                        sb.append("</p' + 't:' + '");
                        x += 4;
                    } else {
                        sb.append(text.charAt(x));
                    }
                    break;
                case '%':
                    // '%' becomes "%25", so a percent sign in the input cannot be read as the
                    // start of an escape sequence.
                    sb.append("%25");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\t");
                    break;
                default:
                    sb.append(text.charAt(x));
                    break;
            }
        }
        return sb;
    }

    /**
     * Escapes quotes and backslashes for use inside a JavaScript string literal
     **/
    public static String encodeURL(String text) {
        if (text == null) {
            return "";
        }

        int len = 2 + text.length() + (int) (0.2F * text.length());
        StringBuffer sb = new StringBuffer(len);

        // Unlike encode, this leaves newlines, '<' and '%' untouched.
        for (int x = 0, l = text.length(); x < l; x++) {
            switch (text.charAt(x)) {
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                default:
                    sb.append(text.charAt(x));
                    break;
            }
        }

        return sb.toString();
    }
}
