/*
 * Edits a selection list's name and its ordered item values, either for a new list created in a
 * folder or for an existing list. Two parallel lists are kept: edits.itemList holds the value
 * strings, and itemEdits holds the matching item objects. Every add, move and delete changes both
 * lists at the same index, so position i always pairs a string with its item. saveEdits walks both
 * lists together, drops blank values, writes the rest into their items and saves. A caller
 * replacing the edits through updateEdits must keep the item count equal to itemEdits' size.
 */
package com.lansadex.content.app;

import com.lansadex.content.ContentException;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.data.EnumeratedType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.SelectionList;
import com.lansadex.content.data.SelectionListToolbox;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataLockedException;
import com.lansadex.content.security.Permission;
import com.lansadex.content.security.error.ContentSecurityException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class SelectionListEditor
	extends Editor
{
	/**
	 * Folder that holds the list: the given folder for a new list, or the existing list's
	 * container.
	 */
	private Folder container;
	private List path;
	/**
	 * Null when the editor was opened on a new list.
	 */
	private SelectionList selectionList;

	private final SelectionListToolbox toolbox = getSite().getSelectionListToolbox();
	private SelectionListEdits edits;
	/**
	 * Item objects in the same order as edits.itemList; blank rows get items made with
	 * createItem("").
	 */
	private List itemEdits;

	// convenience constants
	private static final int extraItems = 8;
	/**
	 * Upper bound used by addExtraItems when adding blank rows.
	 */
	private static final int maxExtras = 100;

	/**
	Creates an editor on a new selection list in the given folder.
	*/
	public SelectionListEditor(Session session, Folder container)
		throws DataException, ContentSecurityException
	{
		super(session);

		// For a new list a missing permission throws. For an existing list it only sets reason
		// code 1, so the list can still be opened without editing.
		session.getUser().checkPermission(container, Permission.DEFINITIONS);

		this.container = container;
		initializePath();

		this.selectionList = null;
		this.data = toolbox.createSelectionList();

		initializeEdits();
	}

	/**
	Creates an editor on the given existing selection list.
	*/
	public SelectionListEditor(Session session, SelectionList selectionList)
		throws DataException, DoesNotExistException
	{
		super(session);

		this.container = selectionList.getContainer();
		initializePath();
		this.selectionList = selectionList;
		this.data = (SelectionList) getUniqueObject(selectionList);

		if (!session.getUser().hasPermission((Folderable) this.data, Permission.DEFINITIONS))
		{
			// reason code 1: no permission
			this.reasonCode = 1;
		}
		else
		{
			// An edit lock is requested only when the user has the permission; a lock held
			// elsewhere sets reason code 0 and keeps the lock message.
			try
			{
				this.data.edit();
			}
			catch (DataLockedException e)
			{
				// reason code 0: locked by someone else
				this.reasonCode = 0;
				this.reasonMessage = e.getMessage();
			}
			catch (ContentException e)
			{
				// should not get any other content exceptions here
			}
		}

		initializeEdits();
	}

	/**
	 * Walks from the container up through its parents until it reaches the root, adds the root,
	 * then reverses the list. For example, container C inside B inside root R gives [R, B, C]. A
	 * null container gives an empty list, and the result is read-only.
	 */
	private void initializePath()
		throws DataException
	{
		Folder folder;

		path = new ArrayList();

		if (this.container != null)
		{
			for (folder = this.container; !folder.isRoot(); folder = folder.getContainer())
			{
				path.add(folder);
			}
			path.add(folder);
			Collections.reverse(path);
		}

		path = Collections.unmodifiableList(path);
	}

	/**
	 * Copies each item's value and the item itself into the parallel lists. An empty list instead
	 * gets 8 blank rows, so a new list has rows to fill in.
	 */
	private void initializeEdits()
		throws DataException
	{
		Iterator j;
		int size;

		edits = new SelectionListEdits();
		edits.name = ((Nameable) data).getName();
		List itemList = ((SelectionList) data).getItemList();
		size = itemList.size();
		if (size != 0)
		{
			edits.itemList = new ArrayList(size);
			itemEdits = new ArrayList(size);
			for (j = itemList.iterator(); j.hasNext(); )
			{
				EnumeratedType.Item item = (EnumeratedType.Item) j.next();
				edits.itemList.add(item.getValue());
				itemEdits.add(item);
			}
		}
		else
		{
			size = extraItems;
			edits.itemList = new ArrayList(size);
			itemEdits = new ArrayList(size);
			addBlankItems(extraItems);
		}
	}

	/**
	Returns the container of the item being edited.
	*/
	public synchronized Folder getContainer()
	{
		return this.container;
	}

	/**
	Returns the path to the container of the object being edited.
	This path is a read-only list of folders from the root folder
	to the container.
	*/
	public synchronized List getPath()
	{
		return this.path;
	}

	/**
	Returns the editable properties of the <code>SelectionList</code>
	being edited.
	*/
	public synchronized SelectionListEdits getEdits()
	{
		return (SelectionListEdits) edits.clone();
	}

	/**
	Sets the editable properties of the <code>SelectionList</code>
	being edited.
	*/
	public synchronized void updateEdits(SelectionListEdits edits)
	{
		this.edits = (SelectionListEdits) edits.clone();
	}

	/**
	Discards the current edits and reloads them from the object.
	*/
	public synchronized void cancelEdits()
		throws DataException
	{
		initializeEdits();
	}

	/**
	Saves all edits.
	*/
	public synchronized void saveEdits()
		throws DataException, DoesNotExistException
	{
		confirmEditing();

		((Nameable) data).setName(edits.name);

		List newItemList = new ArrayList(edits.itemList.size());
		// j drives the loop and k advances in step with it, which relies on both lists having the
		// same length.
		for (Iterator j = edits.itemList.iterator(), k = itemEdits.iterator(); j.hasNext(); )
		{
			String value = (String) j.next();
			EnumeratedType.Item item = (EnumeratedType.Item) k.next();
			// Blank values drop their item from the saved list; the remaining items keep their
			// relative order.
			if (!value.equals(""))
			{
				item.setValue(value);
				newItemList.add(item);
			}
		}
		((SelectionList) data).setItemList(newItemList);

		((Folderable) data).setContainer(container);

		save();
	}

	/**
	Returns the number of items in this list.
	*/
	public synchronized int getItemCount()
	{
		return edits.itemList.size();
	}

	/**
	Adds extra items to the list.
	*/
	public synchronized void addExtraItems()
		throws DataException
	{
		ListIterator j;
		int extras;

		extras = 0;
		for (j = edits.itemList.listIterator(edits.itemList.size()); j.hasPrevious(); )
		{
			String value = (String) j.previous();
			if (value.length() == 0)
			{
				extras++;
			}
			else
			{
				break;
			}
		}
		if (extras + extraItems > maxExtras)
		{
			extras = maxExtras - extras;
		}
		else
		{
			extras = extraItems;
		}
		addBlankItems(extras);
	}

	/**
	 * Adds a blank string and a new blank item together, keeping the two lists the same length.
	 */
	private void addBlankItems(int count)
		throws DataException
	{
		EnumeratedType.Item item;

		for (int i = 0; i < count; i++)
		{
			edits.itemList.add("");
			item = ((SelectionList) data).createItem("");
			itemEdits.add(item);
		}
	}

	/**
	 * Position 0 and out-of-range positions are ignored.
	 */
	public synchronized void moveItemTop(int position)
	{
		if ((position > 0) && (position < edits.itemList.size()))
		{
			edits.itemList.add(0, edits.itemList.remove(position));
			itemEdits.add(0, itemEdits.remove(position));
		}
	}

	/**
	 * Moves the row to the index of the last non-blank value, not to the end, so trailing blank
	 * rows stay last. For example, moving index 0 in [a, b, "", ""] gives [b, a, "", ""].
	 */
	public synchronized void moveItemBottom(int position)
	{
		int i, position2;

		if ((position >= 0) && (position < edits.itemList.size() - 1))
		{
			position2 = 0;
			i = 0;
			for (Iterator j = edits.itemList.iterator(); j.hasNext(); i++)
			{
				String value = (String) j.next();
				if (value.length() != 0)
				{
					position2 = i;
				}
			}
			edits.itemList.add(position2, edits.itemList.remove(position));
			itemEdits.add(position2, itemEdits.remove(position));
		}
	}

	/**
	 * Swaps the row with the one above it; position 0 and out-of-range positions are ignored.
	 */
	public synchronized void moveItemUp(int position)
	{
		if ((position > 0) && (position < edits.itemList.size()))
		{
			edits.itemList.add(position - 1, edits.itemList.remove(position));
			itemEdits.add(position - 1, itemEdits.remove(position));
		}
	}

	/**
	 * Swaps the row with the one below it; the last row and out-of-range positions are ignored.
	 */
	public synchronized void moveItemDown(int position)
	{
		if ((position >= 0) && (position < edits.itemList.size() - 1))
		{
			edits.itemList.add(position + 1, edits.itemList.remove(position));
			itemEdits.add(position + 1, itemEdits.remove(position));
		}
	}

	/**
	 * Has no range check, so a bad position throws IndexOutOfBoundsException from the first list
	 * before anything is removed.
	 */
	public synchronized void deleteItem(int position)
	{
		edits.itemList.remove(position);
		itemEdits.remove(position);
	}

	/**
	 * Sorts the caller's list in place, from highest to lowest, so that each removal leaves the
	 * smaller positions still to be removed unshifted. For example, [1, 3] removes 3 and then 1; a
	 * duplicate position removes whichever row has shifted into that slot.
	 */
	public synchronized void deleteItems(List positions)
	{
		Collections.sort(positions, Collections.reverseOrder());
		for (Iterator j = positions.iterator(); j.hasNext(); )
		{
			Integer pos = (Integer) j.next();
			edits.itemList.remove(pos.intValue());
			itemEdits.remove(pos.intValue());
		}
	}
	
}
