/*
 * Provokes a series of database errors and logs the vendor error code for each one, so the codes
 * can be read from the log. If the vendor supports private databases, it first probes connecting
 * to a database that is never created, then drops and creates a test database twice to hit the
 * "does not exist" and "already exists" errors. On the content connection it builds table x and
 * triggers missing-table, duplicate-key and no-current-row errors. Finally, two transactions on
 * separate connections lock two rows in opposite order to force a deadlock, with a BitSet as both
 * flag and monitor.
 */
package com.lansadex.content.rdbms.util;

import com.lansadex.content.rdbms.connection.ConnectionContext;
import com.lansadex.content.rdbms.impl.RdbmsContext;
import com.lansadex.content.rdbms.schema.SchemaConnection;
import com.lansadex.content.util.config.Settings;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.BitSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DbErrorCodes {
  /**
   * Every captured error code is reported through this log at info level.
   */
  private static final Log log = LogFactory.getLog(DbErrorCodes.class);

  public static void main(String[] args) {
    SchemaConnection connection = null;

    try {
      // Vendors without private databases get three "NOT SUPPORTED" lines instead, so the output
      // always has the same three database-level entries.
      if (RdbmsContext.content().getVendor().supportsPrivateDatabases()) {
        Settings settings = RdbmsContext.load(null, RdbmsContext.CREATE_KEYS);

        // The connection database becomes databaseName + "_x", e.g. "pcs_ec_test_x", which this
        // code never creates, so the open below fails and its code is logged.
        settings.setProperty("com.lansadex.content.rdbms.ConnectionDatabase", databaseName + "_x");

        RdbmsContext rdbmsContext = RdbmsContext.custom(settings, 0);
        ConnectionContext connectionContext = rdbmsContext.getConnectionContext();

        connection = new SchemaConnection(connectionContext);

        try {
          connection.open();
        } catch (SQLException e) {
          log.info("Connect: Database does not exist: " + e.getErrorCode());
        }

        // A fresh context from create() replaces the custom one, so the database statements run
        // without the "_x" connection database.
        rdbmsContext = RdbmsContext.create();
        connectionContext = rdbmsContext.getConnectionContext();
        connection = new SchemaConnection(connectionContext);

        Statement statement = connection.open();

        try {
          // This first DROP clears any existing test database and its failure is ignored, so the
          // DROP at the next step finds no database either way.
          statement.executeUpdate("DROP DATABASE " + databaseName);
        }
        catch (Exception x) {
        }
        connection.commit();

        try {
          statement.executeUpdate("DROP DATABASE " + databaseName);
        } catch (SQLException e) {
          log.info("DROP DATABASE: Database does not exist: " + e.getErrorCode());
        }

        // The CREATE is committed so that the second CREATE meets an existing database.
        statement.executeUpdate("CREATE DATABASE " + databaseName);
        connection.commit();

        try {
          statement.executeUpdate("CREATE DATABASE " + databaseName);
        } catch (SQLException e) {
          log.info("CREATE DATABASE: Database already exists: " + e.getErrorCode());
        }

        statement.executeUpdate("DROP DATABASE " + databaseName);

        connection.close();
      }
      else {
        log.info("Connect: Database does not exist: NOT SUPPORTED");
        log.info("DROP DATABASE: Database does not exist: NOT SUPPORTED");
        log.info("CREATE DATABASE: Database already exists: NOT SUPPORTED");
      }

      RdbmsContext rdbmsContext = RdbmsContext.content();
      ConnectionContext connectionContext = rdbmsContext.getConnectionContext();
      rdbmsContext.getVendor();

      connection = new SchemaConnection(connectionContext);

      // This one statement is reused for every later probe on the main connection.
      Statement statement = connection.open();

      try {
        statement.executeUpdate("SELECT * FROM x");
      } catch (SQLException e) {
        log.info("SELECT: Table does not exist: " + e.getErrorCode());
      }

      try {
        // With no table x present, this DROP yields the "table does not exist" code.
        statement.executeUpdate("DROP TABLE x");
      } catch (SQLException e) {
        log.info("DROP TABLE: Table does not exist: " + e.getErrorCode());
      }

      // Table x gets primary key y and unique index r on z, with rows (0,0) and (1,1). INSERT
      // (0,2) then clashes on y = 0, INSERT (2,0) clashes on z = 0 through r, and the two UPDATEs
      // give row 1 the y or z value of row 0.
      statement.executeUpdate("CREATE TABLE x (y INTEGER NOT NULL, z INTEGER NOT NULL, PRIMARY KEY (y))");
      statement.executeUpdate("CREATE UNIQUE INDEX r ON x (z)");
      statement.executeUpdate("INSERT INTO x (y, z) VALUES (0, 0)");
      statement.executeUpdate("INSERT INTO x (y, z) VALUES (1, 1)");
      connection.commit();

      try {
        statement.executeUpdate("CREATE TABLE x (y INTEGER)");
      } catch (SQLException e) {
        log.info("CREATE TABLE: Table already exists: " + e.getErrorCode());
      }

      try {
        statement.executeUpdate("INSERT INTO x (y, z) VALUES (0, 2)");
      } catch (SQLException e) {
        log.info("INSERT: Duplicate primary key values: " + e.getErrorCode());
      }

      try {
        statement.executeUpdate("INSERT INTO x (y, z) VALUES (2, 0)");
      } catch (SQLException e) {
        log.info("INSERT: Duplicate unique index values: " + e.getErrorCode());
      }

      try {
        statement.executeUpdate("UPDATE x SET y = 0 WHERE y = 1");
      } catch (SQLException e) {
        log.info("UPDATE: Duplicate primary key values: " + e.getErrorCode());
      }

      try {
        statement.executeUpdate("UPDATE x SET z = 0 WHERE y = 1");
      } catch (SQLException e) {
        log.info("UPDATE: Duplicate unique index values: " + e.getErrorCode());
      }

      try {
        // No row has y = -1, so next() returns false and getInt reads with no current row.
        ResultSet rs = statement.executeQuery("SELECT z FROM x WHERE y = -1");
        rs.next();
        rs.getInt(1);
      } catch (SQLException e) {
        log.info("UPDATE: No current row (code): " + e.getErrorCode());
        log.info("UPDATE: No current row (message): " + e.getMessage());
      }

      // Bit 0 signals that the second thread holds its first row lock, and the BitSet doubles as
      // the monitor for wait/notify.
      final BitSet flags = new BitSet();

      // The rollback ends any open transaction, and with autocommit off the update below keeps its
      // lock on row y = 0 until commit or rollback.
      connection.getConnection().rollback();
      connection.getConnection().setAutoCommit(false);

      statement.executeUpdate("UPDATE x SET z = 10 WHERE y = 0");

      // Second transaction locks the rows in the opposite order to provoke a deadlock
      Runnable task = new Runnable() {
        public void run() {
          // The task opens its own connection from the same context, so its updates run in a
          // second, independent transaction.
          SchemaConnection connection = new SchemaConnection(connectionContext);

          try {
            Statement statement = connection.open();

            connection.getConnection().rollback();
            connection.getConnection().setAutoCommit(false);

            try {
              statement.executeUpdate("UPDATE x SET z = 21 WHERE y = 1");

              // Here bit 0 is set once the second thread holds row y = 1, so the main thread's
              // update below is issued only once both locks are taken.
              synchronized (flags) {
                flags.set(0);
                flags.notify();
              }

              // This thread now asks for row y = 0, held by the main thread, while the main thread
              // asks for row y = 1, held here: each waits on the other.
              statement.executeUpdate("UPDATE x SET z = 20 WHERE y = 0");
              connection.commit();
            } catch (SQLException e) {
              log.info("DEADLOCK: Transaction has deadlocked with another: " + e.getErrorCode());
              connection.getConnection().rollback();

              // The bit is also set on failure, so the main thread's wait ends even if this
              // thread's first update failed.
              synchronized (flags) {
                flags.set(0);
                flags.notify();
              }
            }

            statement.close();
            connection.close();
          }
          catch (Exception e) {
            try {
              connection.close();
            } catch (Exception x) {}

            log.info(e.getMessage(), e);
            // Any other failure in the task ends the whole process with status 1.
            System.exit(1);
          }
        }
      };
      Thread thread = new Thread(task);

      thread.start();

      // The loop rechecks the bit, so a notify sent before wait() began, or a spurious wakeup,
      // cannot leave the main thread waiting forever.
      synchronized (flags) {
        while (!flags.get(0)) {
          flags.wait();
        }
      }

      try {
        // The database aborts one of the two transactions. That side logs its code and rolls back,
        // which lets the other side commit.
        statement.executeUpdate("UPDATE x SET z = 11 WHERE y = 1");
        connection.commit();
      } catch (SQLException e) {
        log.info("DEADLOCK: Transaction has deadlocked with another: " + e.getErrorCode());
        connection.getConnection().rollback();
      }

      // The join ensures the surviving transaction has committed before reading. Rows z = 10 and
      // 11 mean the main thread won; z = 20 and 21 mean the second thread won.
      thread.join();

      ResultSet results = statement.executeQuery("SELECT y, z FROM x");

      while (results.next()) {
        log.info("y = " + results.getInt(1) + ", z = " + results.getInt(2));
      }

      // Dropping x lets the next run's CREATE TABLE succeed.
      statement.executeUpdate("DROP TABLE x");
      connection.commit();
      connection.close();
    }
    catch (Exception e) {
      try {
        // connection can still be null if the failure came before any SchemaConnection was made;
        // the resulting exception is swallowed like any close failure.
        connection.close();
      } catch (Exception x) {}

      log.info(e.getMessage(), e);
      System.exit(1);
    }

    System.exit(0);
  }

  /**
   * Used in every database-level statement, and as the base of the "_x" name.
   */
  private static final String databaseName = "pcs_ec_test";
}
