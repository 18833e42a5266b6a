/*
 * Records and reads the event history of a content version, keyed by content id, version and a
 * per-version sequence number. insert writes a new event through the persistence manager pm as an
 * EventDAO. Its number is one past the current highest sequence, which getMaxSequence reads with a
 * plain SQL query on its own JDBC connection. selectAllVersionEvents reads the same PCSEVENTS rows
 * back over JDBC in sequence order. Each method does its work inside an anonymous Operation
 * started with run(null).
 */
package com.lansadex.content.rdbms.types;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.DbVersionEvent;
import com.lansadex.content.rdbms.RdbmsVersionEvents;
import com.lansadex.content.rdbms.dao.DAOHelper;
import com.lansadex.content.rdbms.dao.EventDAO;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class VersionEvents extends Content implements RdbmsVersionEvents
{
  private AccountUsers users;
  private Directory directory;

  public void insert(final Object arg)
    throws DataException
  {
    // The argument must be a DbVersionEvent; any other type fails here with ClassCastException
    // before any database work.
    final DbVersionEvent event = (DbVersionEvent)arg;
    new Operation()
    {
      protected Object execute(Object arg1)
        throws Exception
      {
        // The returned version is discarded, so this call affects the insert only through an
        // exception it may raise, and that happens before a sequence number is taken.
        directory.selectVersion(event.contentId, event.contentVersion);
        // Example: with events 1 to 3 stored, MAX gives 3 and the new event gets 4. With no
        // events, SQL MAX returns one row holding NULL, getInt reads it as 0, and the event gets
        // 1; the -1 branch applies only if no row comes back at all.
        int seq = getMaxSequence(event.contentId, event.contentVersion);
        if (seq != -1)
          seq++;
        else
          seq = 1;
        // The event time is taken when the insert runs, not from the incoming event.
        Date date = new Date();
        EventDAO dao = new EventDAO(event.contentId, event.contentVersion, seq);
        dao.setEventType(event.type);
        dao.setEventDescription(event.description);
        dao.setEventDate(date);
        dao.setUserId(event.userId);
        dao.persist(pm);
        return null;
      }
    }
    .run(null);
  }

  private int getMaxSequence(final int contentId, final int versionId)
    throws DataException
  {
    return ((Integer)new Operation()
    {
      protected Object execute(Object arg)
        throws Exception
      {
        Connection jdbcConnection = null;
        try
        {
          jdbcConnection = DAOHelper.getConnection(pm.getPersistenceManagerFactory());
          Statement statement = jdbcConnection.createStatement();
          StringBuffer query = new StringBuffer();
          query.append("SELECT MAX(SEQUENCENUMBER) ");
          query.append("FROM PCSEVENTS ");
          query.append("WHERE CONTENTID=").append(contentId).append(" ");
          query.append("AND CONTENTVERSION=").append(versionId);
          ResultSet rs = statement.executeQuery(query.toString());
          int seq = -1;
          if (rs.next())
          {
            seq = rs.getInt(1);
          }
          rs.close();
          return new Integer(seq);
        }
        finally
        {
          if (jdbcConnection != null)
            jdbcConnection.close();
        }
      }
    }
    .run(null)).intValue();
  }

  public List selectAllVersionEvents(final int contentId, final int version)
    throws DataException
  {
	  List list = (List)new Operation()
    {
      protected Object execute(Object arg)
        throws Exception
      {
        Connection jdbcConnection = null;
        List<DbVersionEvent> rval = new ArrayList<DbVersionEvent>();
        try
        {
          jdbcConnection = DAOHelper.getConnection(pm.getPersistenceManagerFactory());
          Statement statement = jdbcConnection.createStatement();
          StringBuffer query = new StringBuffer();
          query.append("SELECT SEQUENCENUMBER, EVENTTYPE, EVENTDESCRIPTION, ");
          query.append("EVENTDATE, USERID ");
          query.append("FROM PCSEVENTS ");
          query.append("WHERE CONTENTID=");
          query.append(contentId);
          query.append(" AND CONTENTVERSION=");
          query.append(version);
          query.append(" ORDER BY SEQUENCENUMBER");
          ResultSet rs = statement.executeQuery(query.toString());

          while (rs.next())
          {
        	  DbVersionEvent temp = new DbVersionEvent();
            // Content id and version are copied from the arguments rather than read from the row.
            temp.contentId = contentId;
            temp.contentVersion = version;
            temp.sequenceNumber = rs.getInt("SEQUENCENUMBER");
            temp.type = rs.getInt("EVENTTYPE");
            temp.description = rs.getString("EVENTDESCRIPTION");
            temp.date = rs.getTimestamp("EVENTDATE");
            temp.userId = rs.getInt("USERID");
            rval.add(temp);
          }
          rs.close();
          // The connection is committed after the read, then closed in the finally block.
          jdbcConnection.commit();
          return rval;
        }
        finally
        {
          if (jdbcConnection != null)
            jdbcConnection.close();
        }
      }
    }
    .run(null);
	return list;
  }
}
