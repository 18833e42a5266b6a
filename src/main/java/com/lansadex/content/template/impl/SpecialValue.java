/*
 * Marker values for results that have no ordinary value: Null, Void and Undefined. All three
 * extend Nonexistent, so one instanceof test covers them all.
 */
package com.lansadex.content.template.impl;

public abstract class SpecialValue {

	public abstract static class Nonexistent extends SpecialValue {
	}

	public static class Null extends Nonexistent {

		public String toString() {
			return "(NULL)";
		}

		/**
		 * Every Null equals every other Null, not only itself.
		 */
		public boolean equals(Object other) {
			if (other instanceof Null)
				return true;
			return false;
		}
	}

	public static class Void extends Nonexistent {

		public String toString() {
			return "(VOID)";
		}

	}

	public static class Undefined extends Nonexistent {

		public Undefined(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}

		public String toString() {
			return "(UNDEFINED'" + getText() + "')";
		}

		/**
		 * Equality ignores the text, so Undefined("a") equals Undefined("b"); Void has no equals
		 * override and compares by identity.
		 */
		public boolean equals(Object obj) {
			if (obj instanceof Undefined)
				return true;
			return false;
		}

		private final String text;
	}
}
