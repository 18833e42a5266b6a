package com.lansadex.content.interchange.impl.exports;

import com.lansadex.content.ContentException;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Family;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.Revision;
import com.lansadex.content.data.StructuredType;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.util.DataAccessHelper;
import com.lansadex.content.interchange.Interchange;
import com.lansadex.content.interchange.impl.Exporter;
import com.lansadex.content.interchange.impl.exports.element.ServerXmlElement;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class EmbeddedXmlExporter extends XmlExporter implements Exporter
{
	public EmbeddedXmlExporter( DataAccessHelper helper )
	{
		super(helper);
	}

	/**
	 * Only format 6 is accepted, and any other value throws before any XML is built. Unknown
	 * object types produce an "hpss" root with no children.
	 */
	public String exportObject(Folderable srcObject, int format) throws ContentException
	{
		// The cast throws ClassCastException if the object is not Nameable.
		Nameable nameableObj = (Nameable)srcObject;
		String objType = nameableObj.getTypeString();
		checkExportFormat( format, Interchange.Format.XML_EMBEDDED, objType );
    
		Element rootElement = new ServerXmlElement("hpss");
		Element objectElement = null;
		
		if (srcObject instanceof ContentType)
		{
			objectElement = createDefinitionElement( (ContentType)srcObject );
			rootElement.addContent(objectElement);
		}
		else if (srcObject instanceof Template)
		{
			// A template is written first, followed by its definition, so both end up as siblings
			// under one root.
			Template template = (Template)srcObject;
			objectElement = createTemplateElement( (Template)srcObject );
			rootElement.addContent(objectElement);
			// export the definition too
			ContentType def = (ContentType)template.getType();
	
			if (def != null)
			{	
				Element defElement = createDefinitionElement(def);
				rootElement.addContent(defElement);
			}
		}
		else if (srcObject instanceof ContentItem)
		{
			objectElement = createGenericElement( "content_item", srcObject );
			rootElement.addContent( objectElement );
		}
    
		// create a document and convert the XML Elements to XML Strings.
		Document doc = new Document( rootElement );
    
		// output the document as a String, without the XML declaration.
		XMLOutputter prettyXmlFormat = new XMLOutputter( "  ", true );
		// Omitting the declaration lets the string be embedded inside another XML document.
		prettyXmlFormat.setOmitDeclaration( true );
    
		String embeddedXml = prettyXmlFormat.outputString( doc );
		
		// remove any leading and trailing whitespace
		embeddedXml = embeddedXml.trim();
		
		return embeddedXml;
	}

	/**
	 * Attribute order is name, uid, version, then created and modified only when those dates are
	 * non-null. Dates use Date.toString, so their text depends on the default time zone.
	 */
	public ServerXmlElement createGenericElement( String elementName, Folderable folderable ) throws ContentException
	{
		ServerXmlElement element = new ServerXmlElement(elementName);
		// make sure that name is xml escaped as it doesn't happen automatically
		Nameable nameable = (Nameable)folderable;
		// The name is escaped here explicitly; escaping is not assumed to happen in
		// addAttributeValue.
		String name = Interchange.escape( nameable.getName() );
		element.addAttributeValue( "name", name );

		// the unique id makes the object identifiable
		Unique unique = (Unique)folderable;
		// The object is cast to Unique, which throws if it does not implement it.
		String uid = unique.getUniqueId().uniqueString();
		element.addAttributeValue( "uid", uid);

		// version number differentiates revisions
		Revision revision = folderable;
		String revisionStr = revision.getRevisionNumber().toString();
		element.addAttributeValue( "version", revisionStr );

		Date created = revision.getCreatedDate();
		if( created != null )
		{
			element.addAttributeValue("created", created.toString());
		}

		Date modified = revision.getModifiedDate();
		if( modified != null )
		{
			element.addAttributeValue("modified", modified.toString());
		}

		return element;
	}

	public Element createTemplateElement( Template template ) throws ContentException
	{
		ServerXmlElement templElement = createGenericElement("template", template);

		String extension = template.getExtension();
		templElement.addAttributeValue( "extension", extension );

		// collect the names of the family list into a comma delimited string.
		List familyList = template.getFamilyList();
		// The names are joined with no spaces, for example ["a","b","c"] becomes "a,b,c". An empty
		// list gives "". Names containing commas are not escaped, so they would split wrongly when
		// read back.
		Iterator familyIter = familyList.iterator();
		String familyListStr = "";
		while (familyIter.hasNext())
		{
			Family family = (Family)familyIter.next();
			if (familyListStr.length() > 0)
				familyListStr += ",";
			familyListStr += family.getFamilyName();
		}

		// add the comma delimited family names as the family_list attribute.
		templElement.addAttributeValue( "family_list", familyListStr );

		return templElement;
	}

	public Element createDefinitionElement( ContentType definition ) throws ContentException
	{
		// the content definition node
		Element defElement = createGenericElement("content_definition", definition);

		// a property list node
		ServerXmlElement propListElement = new ServerXmlElement("property_list");

		// export the property list with extra information like the unique id property type and description
		List propList = definition.getPropertyList();

		Iterator propIter = propList.iterator();
		while( propIter.hasNext() )
		{
			StructuredType.Property prop = (StructuredType.Property)propIter.next();
			propListElement.addContent( createPropertyElement(prop) ) ;
		}
		defElement.addContent(propListElement);

		return defElement;
	}

	/**
	 * The type is a child element, while uid and description are attributes. The description is
	 * not escaped, unlike the name.
	 */
	protected Element createPropertyElement( StructuredType.Property prop ) throws ContentException
	{
		ServerXmlElement propElement = new ServerXmlElement("property");

		// make sure that name is xml escaped as it doesn't happen automatically
		String name = Interchange.escape( prop.getName() );
		propElement.addAttributeValue( "name", name );

		ServerXmlElement typeElement = new ServerXmlElement("type");
		String typeValue = getPropertyTypeKey(prop);
		typeElement.addAttributeValue( "key", typeValue);
		propElement.addContent(typeElement);

		String uid = prop.getUniqueId().uniqueString();
		propElement.addAttributeValue( "uid", uid);

		String description = prop.getDescription();
		propElement.addAttributeValue( "description", description);

		return propElement;
	}

	/**
	 * The type string is used unchanged as the key. Subclasses can override this to map it to a
	 * different key.
	 */
	protected String getPropertyTypeKey( StructuredType.Property prop ) throws ContentException
	{
		// the property's type string serves as the type key
		String typeString = prop.getTypeString();

		return typeString;
	}
}
