package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

import java.util.List;

public
interface EnumeratedType
	extends DataType
{
	/**
	 * A single allowed value of the enumerated type; it has its own unique id.
	 */
	public interface Item extends Unique
	{
		/**
		 * Gets the value for this item.
		 *
		 * @return A <code>String</code> that represents the item value.
		 */

		String getValue ();

		/**
		 * Sets the value for this item.
		 *
		 * @param value The value.
		 */

		void setValue (String value);
	}

	/////////////////////////////////

	public
	List getItemList ()
		throws DataException;

	/**
	 * Sets the list of objects that are allowed by this type.
	 *
	 * @param items A <code>List</code> containing the items of the enumerated type.
	 *
	 * @throws DataException
	 */

	public
	void setItemList (List items)
		throws DataException;

	/**
	 * Creates an item with the given value.
	 *
	 * @param correspondingValue Value for the item.
	 *
	 * @return A <code>EnumeratedType.Item</code> that represents the item.
	 *
	 * @throws DataException
	 */
	public
	Item createItem (String correspondingValue)
		throws DataException;
}
