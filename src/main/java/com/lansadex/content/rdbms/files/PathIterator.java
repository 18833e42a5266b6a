/*
 * Walks the FILEPATH values that begin with 'dr:' in one table, decoding each with
 * Fields.decodeName and always holding the next value one row ahead. start must run first: it
 * executes the query and primes the look-ahead, which discards the constructor's placeholder "".
 * When the rows run out, next becomes null and the result set is closed.
 */
package com.lansadex.content.rdbms.files;

import com.lansadex.content.rdbms.schema.Fields;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class PathIterator
{
  ResultSet resultSet;
  String next;
  private final RepositoryStore store;

  PathIterator(RepositoryStore store)
  {
    this.store = store; this.next = "";
  }

  void start(Statement statement, String table) throws SQLException {
    this.resultSet = statement.executeQuery("SELECT FILEPATH FROM " + table + " " + "WHERE FILEPATH LIKE 'dr:%'");

    next();
  }

  boolean hasNext() {
    return this.next != null;
  }

  String next() throws SQLException {
    String result = this.next;
    if (this.resultSet.next()) {
      this.next = Fields.decodeName(this.resultSet, 1);
    } else {
      this.next = null;
      this.resultSet.close();
    }
    return result;
  }
}
