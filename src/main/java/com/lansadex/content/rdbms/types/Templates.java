/*
 * Supplies the template-specific hooks of the DirectoryContent base type: the TEMPLATE directory
 * type and new TemplateDAO and DbTemplate instances. It also adds a JDOQL query that collects the
 * ids of the templates belonging to one content type.
 */
package com.lansadex.content.rdbms.types;

import com.lansadex.content.data.error.DataException;
import com.lansadex.content.rdbms.DbDirectoryContent;
import com.lansadex.content.rdbms.DbDirectoryItem;
import com.lansadex.content.rdbms.DbTemplate;
import com.lansadex.content.rdbms.RdbmsTemplates;
import com.lansadex.content.rdbms.dao.DirectoryContentDAO;
import com.lansadex.content.rdbms.dao.TemplateDAO;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.jdo.Query;

/**
 * Type implementations for <code>Templates</code>.
 */
public final class Templates extends DirectoryContent implements RdbmsTemplates {

	public Templates() {
	}

	public int getDirectoryType() {
		return DbDirectoryItem.Types.TEMPLATE;
	}

	public DirectoryContentDAO newDirectoryObject(int id) {
		return new TemplateDAO(id);
	}

	public DbDirectoryContent newDirectoryValue() {
		return new DbTemplate();
	}
	
	public Set selectTemplateIdsByTypeId(final int typeId) throws DataException {
		return (Set) new Type.Operation() {
			protected Object execute(Object argument) throws Exception {
				// This is a JDOQL query over TemplateDAO, filtered on the id of the related
				// content type; the Class is looked up once and cached in the static
				// templateDaoClass.
				Query q = pm.newQuery(templateDaoClass == null ? templateDaoClass = classForName("com.lansadex.content.rdbms.dao.TemplateDAO") : templateDaoClass);
				q.declareParameters("int typeId");
				q.setFilter("contentType.id == typeId");
				Set templateIds = new HashSet();
				// The int is boxed to match the declared int parameter; each result is a
				// TemplateDAO whose id is collected as an Integer, so no match gives an empty set.
				Iterator iter = ((Collection) q.execute(new Integer(typeId))).iterator();
				while (iter.hasNext()) {
					TemplateDAO dao = (TemplateDAO) iter.next();
					templateIds.add(new Integer(dao.getId()));
				}
				return templateIds;
			}
		}.run(null);
	}
	
	static Class templateDaoClass;
	static Class classForName(String className) {
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			// The checked ClassNotFoundException becomes an unchecked NoClassDefFoundError, so the
			// lookup can be used inline in expressions and static initializers.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
