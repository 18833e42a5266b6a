/*
 * Sets PCSWFITEMTEMPLATES.CONTENTID from association rows with MEMBERID 0 whose owner is a
 * PCSDIRECTORY entry of ITEMTYPE 19, matching OWNERID against TEMPLATEID. Rows are read through
 * the context's statement and written one by one through a prepared update on the schema
 * connection. Templates with no matching row keep their content id.
 */
package com.lansadex.content.rdbms.schema;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

class TableWfitemtemplates extends Table {

	public void assignContent(InitializerContext context) throws Exception {

		StringBuffer prepareUpdate = new StringBuffer();
		prepareUpdate.append("UPDATE PCSWFITEMTEMPLATES ");
		prepareUpdate.append("SET CONTENTID = ? ");
		prepareUpdate.append("WHERE TEMPLATEID = ? ");

		PreparedStatement prepared = schema.schemaConnection.prepareStatement(prepareUpdate.toString());

		StringBuffer query = new StringBuffer();
		query.append("SELECT ITEMID, OWNERID ");
		query.append("FROM PCSASSOCIATIONS, PCSDIRECTORY ");
		query.append("WHERE MEMBERID = ").append(0).append(" ");
		query.append("AND DIRECTORYID = OWNERID ");
		query.append("AND ITEMTYPE = ").append(19);

		ResultSet resultSet = context.statement.executeQuery(query.toString());

		while (resultSet.next()) {

			int contentId = resultSet.getInt(1);
			int templateId = resultSet.getInt(2);

			prepared.setInt(1, contentId);
			prepared.setInt(2, templateId);
			prepared.executeUpdate();

		}

		resultSet.close();

		prepared.close();

	}

}
