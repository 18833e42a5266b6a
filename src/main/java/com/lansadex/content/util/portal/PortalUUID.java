package com.lansadex.content.util.portal;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.DataAccess;
import com.lansadex.content.data.error.DataException;

import java.io.Serializable;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;

/**
 * PortalUUID is a utility class designed to wrap and extend Portal
 * UUIDs. This adds features such as importing/exporting as XML,
 * converting directly to a PortalId object, comparison, etc...
 */
public
class PortalUUID
    implements Serializable
{
//-----------------------------------------------------------------------------
// Member Variables
//-----------------------------------------------------------------------------
    /* The UUID string. This is immutable and is understood to represent
       the encoded string version of a Content Server UUID.  */
    private final String uuid;

static final long serialVersionUID = -4297088966318557705L;

//-----------------------------------------------------------------------------
// Constructor
//-----------------------------------------------------------------------------
/**
 * Creates a PortalUUID that wraps the given UUID value. This <i>does not</i>
 * check if the UUID is valid hence it is possible for the following to produce
 * an UUID that Content Server will not be able to use:
 * <code><br>
 * PortalUUID myUuid = new PortalUUID("woohoo"); // uh-oh this is bad
 * </code><br>
 *
 * @param uuid An encoded string version of a Content Server UUID. This
 *             string may be in the encoded form or unencoded form.
 *             For example, both "{66D70BA3-E7A1-11D2-8080-006097F265FE}" and
 *             "66D70BA3-E7A1-11D2-8080-006097F265FE" are understood to
 *             represent the same Content Server UUID.
 */
public
PortalUUID (String uuid) {
    // Stores the braced form, so "ABC" and "{ABC}" give equal objects with equal hash codes.
    this.uuid = toString(uuid); // ensure '{' and '}' present
} // PortalUUID()

/**
 * Looks up the PortalId for the given uuid.
 *
 * @throws DataException if the lookup fails.
 */
public
PortalId getPortalId (String uuid)
    throws DataException
{
    // Ignores this object's own uuid and looks up the argument instead.
    return(DataAccess.getSite().getPortalToolbox().getPortalId(uuid));
} // getPortalId()

/**
 * Converts this object to an XML document.
 */
public
Document exportDocument ()
    throws DataException
{
    Document document = DocumentFactory.getInstance().createDocument();
    document.addElement("object")
            .addAttribute("uuid", uuid);
    return document;
} // exportDocument()

public static
PortalUUID importDocument (Document document)
    throws DataException
{
    // A missing uuid attribute gives null, which makes toString throw a NullPointerException on
    // trim.
    return(new PortalUUID(document.getRootElement()
                                  .attributeValue("uuid")));
} // importDocument()

public boolean equals (Object o)
{
    // Any non-PortalUUID, including null, fails the cast and yields false.
    try { return ((PortalUUID)o).uuid.equals(uuid); } catch (Throwable x) { return false; }
} // equals()

public int hashCode() { return uuid.hashCode(); }
public String toString() { return uuid; }

/**
 * Returns a string version of the passed-in UUID with the '{' and '}'
 * character decoration.
 */
public static
String toString (String uuid)
{
    // validate presence of '{' and '}'
    uuid = uuid.trim();
    if (uuid.length() == 0)
        throw new IllegalArgumentException("Invalid uuid: "+uuid);
    char first = uuid.charAt(0);
    char last = uuid.charAt(uuid.length()-1);
    // Braces must be both present or both absent; "{ABC" or "ABC}" is rejected. Only the outer
    // characters are checked, so other content passes unvalidated.
    if ((first == '{') != (last == '}'))
        throw new IllegalArgumentException("Invalid uuid: "+uuid);

    // ensure '{' and '}' present
    if (first != '{')
        uuid = '{' + uuid + '}';

    return uuid;
} // toString()

public String toContentString() { return toContentString(uuid); }
public static
String toContentString (String uuid)
{
    // validate presence of '{' and '}'
    uuid = uuid.trim();
    if (uuid.length() == 0)
        throw new IllegalArgumentException("Invalid uuid: "+uuid);
    char first = uuid.charAt(0);
    char last = uuid.charAt(uuid.length()-1);
    if ((first == '{') != (last == '}'))
        throw new IllegalArgumentException("Invalid uuid: "+uuid);

    // strip '{' and '}' if present
    if (first == '{')
        uuid = uuid.substring(1, uuid.length()-1);

    return uuid;
} // toContentString()

public static
void main (String[] args)
    throws Exception
{
    // Round-trips a fresh uuid through XML and prints the braced and unbraced forms.
    PortalUUID uuid = new PortalUUID(ContentSystem.generateUUID());
    ContentSystem.out.println(uuid);

    Document document = uuid.exportDocument();
    document.write(ContentSystem.outWriter);
    ContentSystem.outWriter.println();

    uuid = PortalUUID.importDocument(document);
    ContentSystem.out.println(uuid);
    ContentSystem.out.println(uuid.toContentString());
} // main()

} // class PortalUUID
