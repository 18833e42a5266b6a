/*
 * Chains two PathIterator instances into one look-ahead sequence over the PCSFILES paths and then
 * the PCSFILESA paths. The archived query starts only once the active rows are drained, so both
 * can share one Statement, which holds only one open result set at a time. The constructor primes
 * the look-ahead, discarding the placeholder "".
 */
package com.lansadex.content.rdbms.files;

import java.sql.SQLException;
import java.sql.Statement;

class PathIterators
{
  final Statement statement;
  PathIterator current;
  PathIterator archived;
  String next;
  private final RepositoryStore store;

  PathIterators(RepositoryStore store, Statement statement)
    throws SQLException
  {
    this.store = store;

    this.current = new PathIterator(this.store);
    this.archived = new PathIterator(this.store);
    this.next = "";

    this.statement = statement;

    this.current.start(statement, "PCSFILES");
    next();
  }

  boolean hasNext()
  {
    return this.next != null;
  }

  String next() throws SQLException {
    String result = this.next;

    // The switch happens once, since archived is then set to null. If PCSFILES has no 'dr:' rows,
    // the first call lands here at once.
    if ((!this.current.hasNext()) && (this.archived != null)) {
      this.current = this.archived;
      this.archived = null;

      this.current.start(this.statement, "PCSFILESA");
    }

    if (this.current.hasNext())
      this.next = this.current.next();
    else {
      this.next = null;
    }
    return result;
  }
}
