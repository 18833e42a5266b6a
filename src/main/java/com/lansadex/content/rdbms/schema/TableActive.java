package com.lansadex.content.rdbms.schema;

/**
 *	This class provides methods to initialize and update the PCSACTIVE table.
 */

class TableActive
  extends Table
{

/**
 *	Initializes the active id if necessary.
 *	<p>
 *	This call is used only during statement initialization.
 *
 *	@param context             The initialization context.
 *	@exception Exception       Thrown from the executeUpdate method of the SQL statement.
 */
public void assignActiveId(InitializerContext context) throws Exception
  {
  // Type 1 contexts skip this step; only other types copy CONTENTID into ACTIVEID.
  if (context.type == 1) return;

  println("    Assign active id on PCSACTIVE ...");

  // UPDATE PCSACTIVE SET ACTIVEID = CONTENTID
  StringBuffer update = new StringBuffer();
  update.append("UPDATE PCSACTIVE ");
  update.append("SET ACTIVEID = CONTENTID ");
  context.statement.executeUpdate(update.toString());
  }

}
