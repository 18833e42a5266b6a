/*
 * A content-type property whose values are chosen from an enumeration. It holds the enumeration's
 * id and a rendering style (dropdown list, radio buttons or check boxes). It can be filled from an
 * EnumPropertyDAO, from an EnumPropertyDAOA or by the copy constructor, and the DAO and DAOA paths
 * read the same two fields. The nested Value holds the selected entry ids as an Integer set and
 * maps them to and from DAO entry references.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.rdbms.dao.EnumDAO;
import com.lansadex.content.rdbms.dao.EnumEntryDAO;
import com.lansadex.content.rdbms.dao.property.EnumPropertyDAO;
import com.lansadex.content.rdbms.dao.property.EnumPropertyDAOA;
import com.lansadex.content.rdbms.dao.property.EnumValueDAO;
import com.lansadex.content.rdbms.dao.property.EnumValueDAOA;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DbEnumerationProperty extends DbContentProperty {

  /**
   * Styles run from 0 to length - 1, and validate rejects anything outside that range, so a new
   * style also needs length raised.
   */
  public static final class RenderingStyles {

    public static final int DROPDOWN_LIST = 0;
    public static final int RADIO_BUTTONS = 1;
    public static final int CHECK_BOXES = 2;
    public static final int length = 3;
  }

  /**
   * dbEnumerationPropertyClass is declared below without an initializer, so it is still null when
   * this runs and loadClass is always called.
   */
  private static final Log log = LogFactory.getLog(DbEnumerationProperty.dbEnumerationPropertyClass == null ? (DbEnumerationProperty.dbEnumerationPropertyClass = loadClass("com.lansadex.content.rdbms.DbEnumerationProperty")) : DbEnumerationProperty.dbEnumerationPropertyClass);

  /**
   * -1 when no enumeration is set; assignFromDAO also uses it when getEnum returns null.
   */
  public int enumerationId = -1;
  public int renderingStyle = RenderingStyles.DROPDOWN_LIST;

  public DbEnumerationProperty() {
    // ENUMERATION marks an enumeration property; every constructor sets it, including the copy
    // constructor.
    this.propertyType = DbContentProperty.Types.ENUMERATION;
  }

  public DbEnumerationProperty(int id) {
    super(id);
    this.propertyType = DbContentProperty.Types.ENUMERATION;
  }

  public DbEnumerationProperty(DbContentProperty copy) {
    super(copy);
    this.propertyType = DbContentProperty.Types.ENUMERATION;

    // Only a DbEnumerationProperty source carries these two fields; any other property keeps the
    // defaults -1 and DROPDOWN_LIST.
    if (copy instanceof DbEnumerationProperty) {
      DbEnumerationProperty e = (DbEnumerationProperty)copy;
      this.enumerationId = e.enumerationId;
      this.renderingStyle = e.renderingStyle;
    }
  }

  public void assignToDAO(Object d, DAOContext context) throws Exception {
    super.assignToDAO(d, context);

    EnumPropertyDAO dao = (EnumPropertyDAO)d;
    dao.setEnum(this.enumerationId);
    dao.setRenderStyle(this.renderingStyle);
  }

  public void assignFromDAO(Object d, DAOContext context) throws Exception {
    super.assignFromDAO(d, context);

    EnumPropertyDAO dao = (EnumPropertyDAO)d;

    EnumDAO e = dao.getEnum();

    if (e != null)
      this.enumerationId = e.getId();
    else
      this.enumerationId = -1;

    this.renderingStyle = dao.getRenderStyle();
  }

  public void assignFromDAOA(Object d, DAOContext context) throws Exception {
    super.assignFromDAOA(d, context);

    EnumPropertyDAOA dao = (EnumPropertyDAOA)d;
    // The getters return Integer, so a null one throws NullPointerException on intValue.
    this.enumerationId = dao.getEnumerationId().intValue();
    this.renderingStyle = dao.getRenderStyle().intValue();
  }

  public void validate(DbContentType contentType, int index) throws IllegalArgumentException {
    if (!DbObject.validOrNullId(enumerationId))
      throw new IllegalArgumentException("Invalid enumerationId: index=" + index + ", contentType=" + contentType);
    // For example, 3 equals length and fails, while 2 (CHECK_BOXES) passes.
    if (renderingStyle < 0 || renderingStyle >= RenderingStyles.length)
      throw new IllegalArgumentException("Invalid renderingStyle: index=" + index + ", contentType=" + contentType);
  }

  public void validate(DbContentType contentType, DbContentType expectedType, int index) throws IllegalArgumentException {
    // The expected type must hold a DbEnumerationProperty at the same index, or the cast throws
    // ClassCastException.
    DbEnumerationProperty e = (DbEnumerationProperty)expectedType.properties.get(index);

    if (this.enumerationId != e.enumerationId)
      throw new IllegalArgumentException("enumerationId != expected.enumerationId: index=" + index + ", contentType=" + contentType + ", expectedType=" + expectedType);
    if (this.renderingStyle != e.renderingStyle)
      throw new IllegalArgumentException("renderingStyle != expected.renderingStyle: index=" + index + ", contentType=" + contentType + ", expectedType=" + expectedType);
  }

  public static class Value extends DbObject {

    /**
     * Holds Integer entry ids. It may be null: equals treats two null sets as equal, and
     * assignToDAO writes an empty set for it.
     */
    public Set selected;

    public Value() {
      this(new HashSet());
    }

    public Value(Set selected) {
      this.selected = selected;
    }

    public void assignToDAO(Object d, DAOContext context) throws Exception {
      EnumValueDAO dao = (EnumValueDAO)d;
      Set daoSelected = new HashSet();
      if (this.selected != null) {
        for (Iterator i = this.selected.iterator(); i.hasNext();) {
          int e = ((Integer)i.next()).intValue();
          EnumEntryDAO.Id entryId = new EnumEntryDAO.Id(e);
          // Ids that getReference cannot resolve are dropped without notice: selecting {4, 9} when
          // 9 has no DAO entry stores only entry 4.
          EnumEntryDAO daoEntry = (EnumEntryDAO)dao.getReference(entryId);

          if (daoEntry != null)
            daoSelected.add(daoEntry);
        }
      }

      dao.setValue(daoSelected);
    }

    public void assignFromDAO(Object d, DAOContext context) throws Exception {
      EnumValueDAO dao = (EnumValueDAO)d;
      this.selected = new HashSet();

      log.debug("before get selected");
      Collection daoSelected = (Collection)dao.getValue();

      Iterator i = daoSelected.iterator();
      if (log.isDebugEnabled())
        log.debug("selectedDAO size = " + daoSelected.size());

      while (i.hasNext()) {
        EnumEntryDAO daoEntry = (EnumEntryDAO)(i.next());
        if (log.isDebugEnabled())
          log.debug("selectedDAO = " + daoEntry);

        // Ids are stored as Integer so that assignToDAO can unbox them when the value is written
        // back.
        this.selected.add(new Integer(daoEntry.getId()));
      }
    }

    public void assignFromDAOA(Object d, DAOContext context) throws Exception {
      EnumValueDAOA dao = (EnumValueDAOA)d;
      // The set is taken as it comes from the DAOA, with no conversion of its elements, unlike
      // assignFromDAO.
      this.selected = (Set)dao.getValue();
    }

    public void validate(DbContentItem contentItem, int index) throws IllegalArgumentException {
      if (!DbObject.validIds(this.selected))
        throw new IllegalArgumentException("Invalid selected ids: index=" + index + ", contentItem=" + contentItem);
    }

    public boolean equals(Object object) {
      if (!(object instanceof Value))
        return false;

      Value value = (Value)object;
      // Uses Set.equals, so order and the Set implementation do not matter, only which ids are
      // present.
      return
        ((this.selected == null) ? (value.selected == null) : this.selected.equals(value.selected));
    }
  }

  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  static private Class dbEnumerationPropertyClass;
}
