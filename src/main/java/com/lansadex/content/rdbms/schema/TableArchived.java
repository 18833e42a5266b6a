package com.lansadex.content.rdbms.schema;

/**
 *	This class provides methods to initialize and update the PCSARCHIVED table.
 */

class TableArchived
  extends Table
{

/**
 *	Initializes the archived id if necessary.
 *	<p>
 *	This call is used only during statement initialization.
 *
 *	@param context             The initialization context.
 *	@exception Exception       Thrown from the executeUpdate method of the SQL statement.
 */
public void assignArchivedId(InitializerContext context) throws Exception
  {
  // Type 1 contexts skip this step.
  if (context.type == 1) return;

  println("    Assign archived id on PCSARCHIVED ...");

  // UPDATE PCSARCHIVED SET ARCHIVEDID = CONTENTID
  StringBuffer update = new StringBuffer();
  update.append("UPDATE PCSARCHIVED ");
  update.append("SET ARCHIVEDID = CONTENTID ");
  context.statement.executeUpdate(update.toString());
  }

/**
 *	Initializes the archived version if necessary.
 *	<p>
 *	This call is used only during statement initialization.
 *
 *	@param context             The initialization context.
 *	@exception Exception       Thrown from the executeUpdate method of the SQL statement.
 */
public void assignArchivedVersion(InitializerContext context) throws Exception
  {
  // Type 1 contexts skip this step.
  if (context.type == 1) return;

  println("    Assign archived version on PCSARCHIVED ...");

  // UPDATE PCSARCHIVED SET ARCHIVEDVERSION = CONTENTVERSION
  StringBuffer update = new StringBuffer();
  update.append("UPDATE PCSARCHIVED ");
  update.append("SET ARCHIVEDVERSION = CONTENTVERSION ");
  context.statement.executeUpdate(update.toString());
  }

}
