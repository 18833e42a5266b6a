package com.lansadex.content.data.impl;

import java.util.Iterator;

// Iterator that passes elements through guardedResult() and marks the
// directory data modified when an element is removed.
@SuppressWarnings("unchecked")
class RdbiDirectoryDataClosure2 implements Iterator {

  RdbiDirectoryDataClosure2(RdbiDirectoryData parent, Iterator i) {
    this.parent = parent;
    this.i = i;
  }

  public boolean hasNext() {
    return this.i.hasNext();
  }

  public Object next() {
    // Every element handed out goes through guardedResult on the enclosing directory data rather
    // than being returned raw.
    return this.parent.guardedResult(this.i.next());
  }

  public void remove() {
    // The underlying removal runs first, so the modified flag is set only when it succeeds; an
    // exception from the wrapped iterator leaves the flag untouched.
    this.i.remove();
    this.parent.modified = true;
  }

  private final Iterator i;
  private final RdbiDirectoryData parent;

}
