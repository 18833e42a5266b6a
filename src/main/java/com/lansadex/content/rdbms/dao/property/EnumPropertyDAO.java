package com.lansadex.content.rdbms.dao.property;

import com.lansadex.content.rdbms.dao.EnumDAO;

/**
 * An enumeration property (type 8): the enumeration it selects from and how it is rendered, in
 * PCSENUMPROPS.
 */
public class EnumPropertyDAO extends ContentPropertyDAO {

    /**
     * Null when none is selected; the archived copy records that as -1.
     */
    private EnumDAO enumeration;
    private int renderStyle;

    public EnumPropertyDAO(int id) {
        super(id);
    }

    /**
     * Code 8, ENUMERATION; DAOPropertyConvertability never lets it change type.
     */
    public int getType() {
        return 8;
    }

    public EnumDAO getEnum() {
        return enumeration;
    }

    /**
     * Selects the enumeration of the given id (none for an id of 0 or less); a missing one throws
     * JDOObjectNotFoundException.
     */
    public void setEnum(int enumId) {
        // The lookup uses this object's persistence manager; ids of 0 or less skip it.
        enumeration = enumId <= 0 ? null : EnumDAO.get(getPersistenceManager(), enumId);
    }

    public int getRenderStyle() { return renderStyle; }
    public void setRenderStyle(int renderStyle) { this.renderStyle = renderStyle; }
}
