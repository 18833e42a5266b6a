package com.lansadex.content.rdbms.dao;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * A family of a template (PCSFAMILIES), at its position in the template's list.
 */
public class FamilyDAO extends DAOSupport {

    public static class Id implements Serializable {
        public int templateId;
        public int position;

        public Id() {
        }

        /**
         * Parses "templateId:position", the form toString writes.
         */
        public Id(String s) {
            StringTokenizer st = new StringTokenizer(s, ":");
            templateId = Integer.parseInt(st.nextToken());
            position = Integer.parseInt(st.nextToken());
        }

        public boolean equals(Object o) {
            return o instanceof Id && ((Id) o).templateId == templateId && ((Id) o).position == position;
        }

        public int hashCode() {
            // For template 2, position 5: 2 * 31 + 5 = 67.
            return templateId * 31 + position;
        }

        public String toString() {
            return templateId + ":" + position;
        }
    }

    private int templateId;
    private int position;
    private TemplateDAO template;
    private String name;

    /**
     * templateId is copied from the template so the key matches the reference. A null template
     * throws NullPointerException.
     */
    public FamilyDAO(TemplateDAO template, int position) {
        this.template = template;
        this.templateId = template.getId();
        this.position = position;
    }

    public int getPosition() { return position; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    protected DAOSupport getLoadOwner() {
        return template;
    }
}
