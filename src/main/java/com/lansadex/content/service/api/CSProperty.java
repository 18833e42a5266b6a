package com.lansadex.content.service.api;

import java.io.Serializable;

public class CSProperty implements Serializable
{
	private String _name;

	private String _description;

	private String _propertyType;

	private String _displayName;

	private String _selectionListUUID;

	public CSProperty()
	{

	}

	/**
	 * Construct a short text CSProperty.
	 */
	public CSProperty( String name )
	{
		_name = name;
		_propertyType = CSPropertyType.TEXT_LINE;
	}

	/**
	 * Construct a property with specified name and type.
	 */
	public CSProperty( String name, String propertyType )
	{
		_name = name;
		_propertyType = propertyType;
	}

	/**
	 * Get property name.
	 */
	public String getName()
	{
		return _name;
	}

	/**
	 * Set property name.
	 */
	public void setName( String name )
	{
		_name = name;
	}

	/**
	 * compute hash code based on name and type.
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode()
	{
		// The name and type hashes are added, so a null field adds nothing and both null gives 0.
		if( getName() != null )
		{
			if( _propertyType != null )
			{
				return getName().hashCode() + _propertyType.hashCode();
			}
			else
			{
				return getName().hashCode();
			}
		}
		else
		{
			if( _propertyType != null )
			{
				return _propertyType.hashCode();
			}
			else
			{
				return 0;
			}
		}

	}

	/**
	 * Consider properties with the same name and type to be the same property.
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals( Object obj )
	{
		// Null or a non-CSProperty object is never equal.
		if( obj instanceof CSProperty )
		{
			CSProperty otherProp = (CSProperty) obj;
			//check that names match
			if( otherProp.getName() == null && getName() == null )
			{
				return true;
			}

			if( otherProp.getName() == null || getName() == null )
			{
				return false;
			}

			if( otherProp.getName().equals( getName() ) )
			{
				//check types more then matching name
				if( otherProp.getPropertyType() == null || getPropertyType() == null )
				{
					return otherProp.getPropertyType() == getPropertyType();
				}

				if( otherProp.getPropertyType().equals( getPropertyType() ) )
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * Get property description.
	 */
	public String getDescription()
	{
		return _description;
	}

	/**
	 * Set property description.
	 */
	public void setDescription( String description )
	{
		_description = description;
	}

	/**
	 * Get type of property, one of the CSPropertyType type strings.
	 */
	public String getPropertyType()
	{
		// May be null when the no-argument constructor was used.
		return _propertyType;
	}

	/**
	 * Set property type, one of the CSPropertyType type strings.
	 */
	public void setPropertyType( String propertyType )
	{
		_propertyType = propertyType;
	}

	/**
	 * For use with presentation templates/content items. Get the localized name
	 * for this property, if there is one.
	 */
	public String getDisplayName()
	{
		return _displayName;
	}

	/**
	 * For use with presentation templates/content items. Set the localized name
	 * for this property.
	 */
	public void setDisplayName( String name )
	{
		_displayName = name;
	}

	/**
	 * For use with presentation templates/content items if property type
	 * supports a list of items, such as CSPropertyType.SELECTION_LIST.
	 * 
	 */
	public String getSelectionListUUID()
	{
		return _selectionListUUID;
	}

	public void setSelectionListUUID( String uuid )
	{
		_selectionListUUID = uuid;
	}

}
