/*
 * Base of directory entries: it holds an owning directory, a mutable container and name, and a
 * fixed id. getData resolves the backing object from the owner's site by that id.
 */
package com.lansadex.content.app.directory;

import com.lansadex.content.app.Id;
import com.lansadex.content.app.Identity;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.error.DataException;

public abstract class DirectoryItem implements Identity {
	/**
	 * Header form: there is no container, unique id or name, and the id is the class-wide headerId
	 * shared by every header item.
	 */
	protected DirectoryItem(Directory owner) {
		this.owner = owner;
		this.container = null;
		this.id = headerId;
		this.uniqueId = null;
		this.name = null;
	}

	/**
	 * The object must implement both Unique and Nameable, or a cast fails. The id is the string
	 * form of the unique id.
	 */
	protected DirectoryItem(DirectoryFolder container, Object object) throws DataException {
		this.owner = container.owner;
		this.container = container;
		this.uniqueId = ((Unique)object).getUniqueId();
		this.id = this.uniqueId.uniqueString();
		this.name = ((Nameable)object).getName();
	}

	/* package */ synchronized void copy(DirectoryItem item) {
		this.container = item.container;
		this.name = item.name;
	}

	synchronized void update(DirectoryFolder container) {
		this.container = container;
	}

	public Directory getOwner() {
		return owner;
	}

	public synchronized DirectoryFolder getContainer() {
		return container;
	}

	public abstract int getCategory();

	public String getId() {
		return id;
	}

	public Unique.Id getUniqueId() {
		return uniqueId;
	}

	public synchronized String getName() {
		return name;
	}

	/**
	 * Resolves the object anew on every call through makeUniqueId and getUniqueObject; this item
	 * caches nothing.
	 */
	public Object getData()throws DataException {
		Site site = owner.getSite();
		return site.getUniqueObject(site.makeUniqueId(id));
	}

	protected final Directory owner;
	protected DirectoryFolder container;
	protected final String id;
	protected final Unique.Id uniqueId;
	protected String name;

	/**
	 * Created once when the class loads, so all header items share one id.
	 */
	private static final String headerId = Id.create();
}
