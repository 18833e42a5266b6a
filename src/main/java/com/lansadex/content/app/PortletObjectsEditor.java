package com.lansadex.content.app;

import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.error.DataException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Edits the inline-edited objects of a portlet: one {@code ContentItemPortalEditor}
 * per object of each object group that is edited inline.
 */
public class PortletObjectsEditor extends Application {
	private List groups = new ArrayList();

	public PortletObjectsEditor(Session session) throws DataException {
		super(session);
	}

	public PortletObjectsEditor(Session session, PortletEditorConfiguration config) throws DataException {
		super(session);
		initializePortletObjects(config);
	}

	/**
	 * Releases the editors held so far and makes new ones for the objects of
	 * {@code config} that are edited inline.
	 */
	public synchronized void initializePortletObjects(PortletEditorConfiguration config) throws DataException {
		// Editors of the previous configuration are cancelled before the list that holds them is
		// replaced.
		cancel();
		groups = new ArrayList();
		for (Iterator g = config.getObjectGroups().iterator(); g.hasNext();) {
			List objects = ((PortletEditorConfiguration.ObjectGroup) g.next()).getPortletObjects();
			List editors = new ArrayList(objects.size());
			for (Iterator o = objects.iterator(); o.hasNext();) {
				PortletEditorConfiguration.PortletObject object = (PortletEditorConfiguration.PortletObject) o.next();
				// A null keeps an object's slot, so the indexes stay aligned with the
				// configuration's groups and objects even when an object is not edited inline.
				editors.add(object.editInline()
					? new ContentItemPortalEditor(session, (ContentItem) object.getObject(), true) : null);
			}
			groups.add(editors);
		}
	}

	/**
	 * Returns the editor of an object, or null when the object is not edited inline.
	 */
	public synchronized ContentItemPortalEditor getEditor(int groupIndex, int objectIndex) {
		// Indexes follow the order of the configuration last given. An index out of range throws
		// IndexOutOfBoundsException.
		return (ContentItemPortalEditor) ((List) groups.get(groupIndex)).get(objectIndex);
	}

	public synchronized void save() throws DataException, ValueException {
		for (Iterator g = groups.iterator(); g.hasNext();) {
			for (Iterator e = ((List) g.next()).iterator(); e.hasNext();) {
				ContentItemPortalEditor editor = (ContentItemPortalEditor) e.next();
				// Null slots and editors that are no longer editing are skipped.
				if (editor != null && editor.amEditing())
					editor.saveEdits();
			}
		}
	}

	public synchronized void cancel() {
		for (Iterator g = groups.iterator(); g.hasNext();) {
			for (Iterator e = ((List) g.next()).iterator(); e.hasNext();) {
				ContentItemPortalEditor editor = (ContentItemPortalEditor) e.next();
				if (editor != null)
					editor.cancel();
			}
		}
	}

	public synchronized void close() {
		// Editors are cancelled before the application itself is closed.
		cancel();
		super.close();
	}
}
