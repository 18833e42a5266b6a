/*
 * Wraps a single integer versioning state and moves it to and from a VersioningDAO; isValid() and
 * validate() accept only states inside the range bounded by States.length.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.rdbms.dao.VersioningDAO;

public class DbVersioning
    extends DbObject
{
    /**
     * Integer codes for the versioning state; INVALID sits below the accepted range.
     */
    public static class States
    {
        public static final int INVALID = -1;
        public static final int DISABLED = 0;
        public static final int REQUIRED = 1;
        public static final int ENABLED_BY_DEFAULT = 2;
        public static final int DISABLED_BY_DEFAULT = 3;
        public static final int length = 5;
    }
    
    public int state;


    public boolean isValid()
    {
        // Accepts 0 through States.length - 1, so DISABLED through DISABLED_BY_DEFAULT pass and
        // INVALID (-1) fails.
        return  state >= 0 &&
                state < States.length;
    }


    public void assignToDAO(
        Object dao, DAOContext context)
        throws Exception
    {
        // The dao must be a VersioningDAO or the cast throws ClassCastException; the context is
        // not used.
        VersioningDAO enableDAO = ((VersioningDAO) dao);
        enableDAO.setVersioningState(state);
    }


    public void assignFromDAO(
        Object dao, DAOContext context)
        throws Exception
    {
        VersioningDAO enableDAO = ((VersioningDAO) dao);
        state = enableDAO.getVersioningState();
    }
    

    public void validate()
        throws IllegalArgumentException
    {
        if (!VALIDATE) { return; }
        if (! isValid())
        {
            throw new IllegalArgumentException("Invalid state: this=" + this);
        }
    }
    

    public void validate(DbObject expectedObject)
        throws IllegalArgumentException
    {
        super.validate(expectedObject);
        DbVersioning expected = (DbVersioning) expectedObject;
        if (state != expected.state)
        {
            throw new IllegalArgumentException(
                "state != expected.state: this=" + this + ", expected=" +
                    expected);
        }
    }
}
