package com.lansadex.content.rdbms.dao.property;

/**
 * An archived enumeration property (PCSENUMPROPSA).
 */
public class EnumPropertyDAOA extends ContentPropertyDAOA {

    private Integer enumerationId;
    private Integer renderStyle;

    /**
     * Copies the active values at construction; later changes to the active property do not reach
     * this copy.
     */
    EnumPropertyDAOA(EnumPropertyDAO active, int version) {
        super(active.getId(), version);
        // No enumeration is archived as -1, which setEnum would again read as none.
        enumerationId = Integer.valueOf(active.getEnum() == null ? -1 : active.getEnum().getId());
        renderStyle = Integer.valueOf(active.getRenderStyle());
    }

    public Integer getEnumerationId() { return enumerationId; }
    public Integer getRenderStyle() { return renderStyle; }
}
