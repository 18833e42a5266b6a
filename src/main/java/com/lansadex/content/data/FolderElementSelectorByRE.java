package com.lansadex.content.data;

import com.lansadex.content.Names;
import com.lansadex.content.data.error.DataException;

import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 * This class accepts Folderable requests to accept Folderables, if they are
 * Nameable and their names match a regular expression.  Of course, what "match"
 * means is subject to certain configurations and definitions.  The code given
 * on construction selects the kind of name matching.
 *
 * This code uses org.apache.regexp.*.
 *
 * This is not synchronized, because accepts should not be using it to pass
 * around state.
 *
 */
public class FolderElementSelectorByRE implements FolderElementSelector {

    /**
     * Construct a selector with a regular expression and a control parameter.
     *
     * @param desiredNamePattern the regular expression
     * @param code determines exact (0), case-insensitive (1) or
     * underscore-mapping (3) comparisons
     * @throws RESyntaxException when the regular expression has a syntax error
     */
    public FolderElementSelectorByRE(String desiredNamePattern, byte code)
    throws RESyntaxException {

        int matchFlags;

        switch (code) {

        case 0:
            matchFlags = 0;
            nonAlphanumericsAsUnderscores = false;
            break;
            
        case 1:
            // Code 3 is also case-independent, unlike FolderElementSelectorByName, where code 3
            // only applies Names.translate.
            matchFlags = RE.MATCH_CASEINDEPENDENT;
            nonAlphanumericsAsUnderscores = false;
            break;

        case 3:
            matchFlags = RE.MATCH_CASEINDEPENDENT;
            nonAlphanumericsAsUnderscores = true;
            break;

        default:
            throw new IllegalArgumentException("illegal value for code: "+code);
        }

        // A syntax error in the pattern surfaces here as RESyntaxException, before any element is
        // tested.
        re = new RE(desiredNamePattern, matchFlags);
    }

    /**
     * This method accepts Folderables based on its name matching, depending on
     * the matching criteria.
     *
     * @param element the proposed element
     * @return true if the proposal is valid, otherwise false
     */
    public boolean accepts(Folderable element) {

        // Is element Nameable?
        Nameable namedElement;
        try {
            namedElement = (Nameable)element;
        } catch (ClassCastException e) {
            return false;
        }

        // Does it have a name?  This operation may throw a DataException.
        String elementName = null;
        try {
            elementName = namedElement.getName();
        } catch (DataException e) {
            return false;
        }

        // Translate nonalphanumeric chars to "_", maybe.
        if (nonAlphanumericsAsUnderscores)
            elementName = Names.translate(elementName);

        // Does its name match the regular expression?
        boolean isMatch = re.match(elementName);
        return isMatch;
    }

    // The compiled regular expression.
    private RE re;

    // Are names to be altered to conform to Names.translate().
    private boolean nonAlphanumericsAsUnderscores;
}
