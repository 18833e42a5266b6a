package com.lansadex.content.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class CloneAgentTest {

	static class Base implements Cloneable {
		List inherited = new ArrayList();
	}

	static class Shared {
	}

	static class Item extends Base {
		List values = new ArrayList();
		Date date = new Date(0);
		int[] ids = {1, 2};
		Object contents = new Shared() {};

		public Object clone() {
			try {
				// Fields declared from Item down to, but not including, Base are copied deeply;
				// Base's fields keep super.clone's shallow copy, so inherited stays shared.
				return agent.cloneFields(this, super.clone(), Item.class, Base.class);
			} catch (CloneNotSupportedException x) {
				throw new IllegalStateException(x);
			}
		}
	}

	/**
	 * One agent for all Items, so ignored types registered on it apply to every clone.
	 */
	static final CloneAgent agent = new CloneAgent();

	@Test
	void fieldsUpToTheStopClassAreCopiedDeeplyAndIgnoredTypesShared() {
		// contents holds an anonymous subclass of Shared, and it is still shared rather than
		// copied.
		agent.addIgnoredType(Shared.class, true);
		Item item = new Item();
		item.values.add(new ArrayList(List.of("a")));
		Item copy = (Item)item.clone();
		assertEquals(item.values, copy.values);
		assertNotSame(item.values, copy.values);
		assertNotSame(item.values.get(0), copy.values.get(0));
		assertNotSame(item.date, copy.date);
		assertNotSame(item.ids, copy.ids);
		assertSame(item.contents, copy.contents);
		assertSame(item.inherited, copy.inherited);
	}
}
