/*
 * Fills PCSWFITEMASSIGNEES after the inherited table update, choosing the source by schema
 * version. At exactly 75 it copies each work item's ASSIGNEEID from PCSWFITEMS. Below 75 it builds
 * pairs from PCSASSOCIATIONS rows with MEMBERID 1 whose owner is a PCSDIRECTORY entry of ITEMTYPE
 * 13, taking OWNERID as the item and ITEMID as the assignee. Newer schemas are left untouched.
 */
package com.lansadex.content.rdbms.schema;

import com.lansadex.content.rdbms.connection.RdbmsConnection;

class TableWfitemassignees extends Table {

	void update(RdbmsConnection schemaConnection) throws Exception {

		super.update(schemaConnection);

		if (schema.currentVersion == 75) {

			println("    Populating PCSWFITEMASSIGNEES...");

			StringBuffer insert = new StringBuffer();
			insert.append("INSERT INTO PCSWFITEMASSIGNEES ");
			insert.append("(ITEMID, ASSIGNEEID) ");
			insert.append("SELECT ITEMID, ASSIGNEEID ");
			insert.append("FROM PCSWFITEMS ");

			schemaConnection.getStatement().executeUpdate(insert.toString());

		} else if (schema.currentVersion < 75) {

			println("    Populating PCSWFITEMASSIGNEES...");

			StringBuffer insert = new StringBuffer();
			insert.append("INSERT INTO PCSWFITEMASSIGNEES ");
			insert.append("(ITEMID, ASSIGNEEID) ");
			insert.append("SELECT OWNERID, ITEMID ");
			insert.append("FROM PCSASSOCIATIONS, PCSDIRECTORY ");
			insert.append("WHERE MEMBERID = ").append(1).append(" ");
			insert.append("AND DIRECTORYID = OWNERID ");
			insert.append("AND ITEMTYPE = ").append(13);

			schemaConnection.getStatement().executeUpdate(insert.toString());

		}

	}

}
