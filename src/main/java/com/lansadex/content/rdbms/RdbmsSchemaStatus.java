package com.lansadex.content.rdbms;

import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.util.CloneAgent;
import com.lansadex.content.util.ToString;
import com.lansadex.util.DeeplyCloneable;

import java.util.Date;

/**
 * Denotes the current database schema status.
 */
public final class RdbmsSchemaStatus 
  implements DeeplyCloneable
  {

public Object clone()
  {
  try
    {
    CloneAgent agent = CloneAgent.getDefaultAgent();
    // Does a deep field copy on top of the shallow copy from Object.clone.
    return agent.cloneFields(this, super.clone(), RdbmsSchemaStatus.class);
    }
  catch (CloneNotSupportedException cause)
    {
    // Cannot happen while the class implements Cloneable through DeeplyCloneable, so it is wrapped
    // as unchecked.
    throw new ContentRuntimeException(cause);
    }    
  }

public String toString()
  {
  return ToString.toString(this, RdbmsSchemaStatus.class);
  }

// fields
  public int startupVersion;
  public int currentVersion;
  public int priorVersion;
  public int createdVersion;
  public int latestVersion;

  public Date createdDate;
  public Date updatedDate;

  /**
   * Callers must not treat false as meaning the database is shared.
   */
  public boolean privateDatabase;             // false until known otherwise

// nested types

  public static final class Version
    {
    /**
     * No tracked schema version.
     */
    public static final int NONE = 0;

    /**
     * The first tracked schema version.
     */
    public static final int FIRST = 54;   // the first version tracked.
    /**
     * Must be raised with every schema change, or a schema newer than this will not be recognised.
     */
    public static final int LATEST = 105; // this needs to be updated with each schema change

    /**
     * Volatile and not final, so the value can be changed at run time while LATEST stays as
     * compiled.
     */
    public static volatile int latest = LATEST;
    }

}
