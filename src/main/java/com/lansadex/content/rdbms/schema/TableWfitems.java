/*
 * Fills PCSWFITEMS columns from association rows whose owner is a PCSDIRECTORY entry of ITEMTYPE
 * 13. Each method reads the pairs through the context's statement and writes them through a
 * prepared update on the schema connection, one update per row, and closes both when done.
 */
package com.lansadex.content.rdbms.schema;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

class TableWfitems extends Table {

	public void assignContent(InitializerContext context) throws Exception {

		StringBuffer prepareUpdate = new StringBuffer();
		prepareUpdate.append("UPDATE PCSWFITEMS ");
		prepareUpdate.append("SET CONTENTID = ? ");
		prepareUpdate.append("WHERE ITEMID = ? ");

		PreparedStatement prepared = schema.schemaConnection.prepareStatement(prepareUpdate.toString());

		StringBuffer query = new StringBuffer();
		query.append("SELECT ITEMID, OWNERID ");
		query.append("FROM PCSASSOCIATIONS, PCSDIRECTORY ");
		query.append("WHERE MEMBERID = ").append(0).append(" ");
		query.append("AND DIRECTORYID = OWNERID ");
		query.append("AND ITEMTYPE = ").append(13);

		ResultSet resultSet = context.statement.executeQuery(query.toString());

		while (resultSet.next()) {

			// The association's ITEMID becomes the content id and its OWNERID the work item key.
			// An owner with several rows ends up with whichever row the query returns last, and an
			// owner with no PCSWFITEMS row changes nothing.
			int contentId = resultSet.getInt(1);
			int itemId = resultSet.getInt(2);

			prepared.setInt(1, contentId);
			prepared.setInt(2, itemId);
			prepared.executeUpdate();

		}

		resultSet.close();

		prepared.close();

	}

	/**
	 * Works like assignContent, but takes MEMBERID 1 rows and writes ASSIGNEEID.
	 */
	public void assignAssignee(InitializerContext context) throws Exception {

		StringBuffer prepareUpdate = new StringBuffer();
		prepareUpdate.append("UPDATE PCSWFITEMS ");
		prepareUpdate.append("SET ASSIGNEEID = ? ");
		prepareUpdate.append("WHERE ITEMID = ? ");

		PreparedStatement prepared = schema.schemaConnection.prepareStatement(prepareUpdate.toString());

		StringBuffer query = new StringBuffer();
		query.append("SELECT ITEMID, OWNERID ");
		query.append("FROM PCSASSOCIATIONS, PCSDIRECTORY ");
		query.append("WHERE MEMBERID = ").append(1).append(" ");
		query.append("AND DIRECTORYID = OWNERID ");
		query.append("AND ITEMTYPE = ").append(13);

		ResultSet resultSet = context.statement.executeQuery(query.toString());

		while (resultSet.next()) {

			int assigneeId = resultSet.getInt(1);
			int itemId = resultSet.getInt(2);

			prepared.setInt(1, assigneeId);
			prepared.setInt(2, itemId);
			prepared.executeUpdate();

		}

		resultSet.close();

		prepared.close();

	}

}
