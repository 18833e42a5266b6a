package com.lansadex.content.data;

import com.lansadex.content.Names;
import com.lansadex.content.data.error.DataException;

/**
 * This class accepts Folderable requests to accept Folderables, if they are
 * Nameable and their names are "the same" as the desired name.  Of course, what
 * "the same" means is subject to certain configurations and definitions.  The
 * code given on construction sets the degree of name "sameness" required
 * before accepting an element.
 *
 */
public class FolderElementSelectorByName implements FolderElementSelector {

    /**
     * Construct a selector with a desired name pattern and a "sameness" level of
     * distinction.
     *
     * @param desiredNamePattern the desired Nameable.getName() value
     * @param code determines exact (0), case-insensitive (1) or
     * underscore-mapping (3) comparisons
     *
     * @see Names#translate(String)
     */
    public FolderElementSelectorByName(String desiredNamePattern, byte code) {

        // The pattern is normalized once here with the same rule that accepts applies to each
        // element name, so both sides are compared in the same form.
        this.code = code;
        
        switch (code) {

        case 0:
            break;
            
        case 1:
            desiredNamePattern = desiredNamePattern.toLowerCase();
            break;

        case 3:
            desiredNamePattern = Names.translate(desiredNamePattern);
            break;

        default:
            throw new IllegalArgumentException("illegal value for code: "+code);
        }

        this.desiredNamePattern = desiredNamePattern;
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
        // A non-Nameable element is refused rather than treated as an error.
        try {
            namedElement = (Nameable)element;
        } catch (ClassCastException e) {
            return false;
        }

        // Does it have a name?
        String elementName = null;
        try {
            elementName = namedElement.getName();
        } catch (DataException e) {
            return false;
        }

        // Is its name the same as the desired name?
        switch (code) {
            
        case 0:
            break;
            
        case 1:
            // A null name from getName would throw NullPointerException here, in case 3, or at the
            // equals call below.
            elementName = elementName.toLowerCase();
            break;

        case 3:
            elementName = Names.translate(elementName);
            break;
            
        default:
            throw new IllegalArgumentException("illegal value for code: "+code);
        }

        // Under code 1, "Report" and "REPORT" both lower-case to "report" and match; under code 0
        // they do not.
        boolean in = elementName.equals(desiredNamePattern);
        return in;
    }

    private String desiredNamePattern;
    private byte code;
}
