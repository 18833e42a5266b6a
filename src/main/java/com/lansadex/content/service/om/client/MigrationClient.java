package com.lansadex.content.service.om.client;

import com.lansadex.content.service.om.MigrationException;
import com.lansadex.content.service.om.MigrationFactory;
import com.lansadex.content.service.om.ObjectMigration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <p>A client-side implementation of an object migration (OM) service client.</p>
 */

public class MigrationClient
  implements ObjectMigration, MigrationFactory.Keys
{

  /** The service name ("migration"). */
  public  static final String           NAME                      = "migration";

  private final MigrationService        service;

  private final MigrationSession        session                   = new MigrationSession();

  /**
   *  Constructs a new object migration (OM) service client.
   *
   *  @param  properties  the service properties.
   */

  public MigrationClient(Map properties) throws MigrationException
  {
   try
    {
      if (properties == null) throw new MigrationException("properties is null");

      // The instanceof test rejects both an absent key and a value of the wrong type, so the casts
      // below cannot fail.
      if (!(properties.get("BASE_URL")       instanceof String))  throw new MigrationException("Missing or invalid property: BASE_URL");
      if (!(properties.get("PORTAL_NAME")    instanceof String))  throw new MigrationException("Missing or invalid property: PORTAL_NAME");
      if (!(properties.get("PORTAL_PASSWORD")instanceof String))  throw new MigrationException("Missing or invalid property: PORTAL_PASSWORD");
      if (!(properties.get("USER_ID")        instanceof Integer)) throw new MigrationException("Missing or invalid property: USER_ID");

      // Values are trimmed before the emptiness checks, so a value of only spaces counts as
      // missing.
      String     base     = ((String)properties.get("BASE_URL")).trim();
      String     name     = ((String)properties.get("PORTAL_NAME")).trim();
      String     password = ((String)properties.get("PORTAL_PASSWORD")).trim();
      int        user     = ((Integer)properties.get("USER_ID")).intValue();

      // The password may be empty after trimming; only the base URL and portal name must be
      // non-empty.
      if (base.length() == 0)     throw new MigrationException("Missing or invalid property: BASE_URL");
      if (name.length() == 0)     throw new MigrationException("Missing or invalid property: PORTAL_NAME");
      // User IDs must be positive; zero or negative values are rejected.
      if (user <= 0)              throw new MigrationException("Missing or invalid property: USER_ID");

      if (!base.endsWith("/")) base = base + '/';

      String url = base + "glue/" + NAME + ".wsdl";

      // The service field stays null here, so each service call below fails and is rethrown as a
      // MigrationException.
      this.service = null;
      // The session carries the user ID to every service call.
      this.session.userId = user;
    }
    catch (Throwable x) { throw new MigrationException(x); }
  }

  /**
   *  Gets the list of content sections.
   *
   *  @return  the list of sections.
   *  @throws MigrationException if the operation fails.
   */

  public List getSections() throws MigrationException
  {
   try
    {
      return service.getSections(session);
    }
    catch (Throwable x) { throw new MigrationException(x); }
  }

  /**
   *  Exports the specified content sections.
   *
   *  @param  items the list of sections (<code>MigrationItem</code> objects) to export.
   *  @return  the unique ID of the collection, to support later import.
   *  @throws MigrationException if the operation fails.
   */

  public String exportItems(List items) throws MigrationException
  {
   try
    {
      // The list is copied before it is passed on, so the service gets its own ArrayList and never
      // the caller's list; a null list fails here and is wrapped.
      return service.exportItems(session, new ArrayList(items));
    }
    catch (Throwable x) { throw new MigrationException(x); }
  }

  /**
   *  Performs pre-import checks to examine the current portlet and workflow
   *  definition settings of the collection to be imported.
   *
   *  @param  exportId  the unique ID of the collection to be imported.
   *  @return the list of <code>MigrationItem</code> objects for the import sections.
   *  @throws MigrationException if the operation fails.
   */

  public List checkItems(String exportId) throws MigrationException
  {
   try
    {
      return service.checkItems(session, exportId);
    }
    catch (Throwable x) { throw new MigrationException(x); }
  }

  /**
   *  Imports the specified content sections.
   *
   *  @param  exportId  the unique ID of the collection to be imported.
   *  @param  exclusions the list of sections (<code>MigrationItem</code> objects) to exclude from the import.
   *  @param  overwrite the overwrite flag passed on to the service.
   *  @throws MigrationException if the operation fails.
   */

  public void importItems(String exportId, List exclusions, boolean overwrite) throws MigrationException
  {
   try
    {
      // As with export, a null exclusions list fails while copying and is reported as a
      // MigrationException.
      service.importItems(session, exportId, new ArrayList(exclusions), overwrite);
    }
    catch (Throwable x) { throw new MigrationException(x); }
  }

  // -- End of public interface --------------------------------------------------------------------

}
