package com.lansadex.content.data;

import com.lansadex.content.ContentSystem;

import java.util.HashMap;
import java.util.Map;

/**
 * This class refuses all Folderable requests to accept Folderables, except ones
 * whose classes are the desired class specified on construction or one of its
 * subclasses.  Thereby, selection by class is easy. The selection can be
 * limited to a maximum number of such matches, which can be set after
 * construction (well before the selection process starts).
 *
 */
public class FolderElementSelectorByClass implements FolderElementSelector {

    /**
     * Construct a selector for Folderables whose classes are desiredClass or
     * one of its subclasses.
     *
     * @param desiredClass constraining class
     */
    public FolderElementSelectorByClass(Class desiredClass) {
        this.desiredClass = desiredClass;
    }

    /**
     * Limit the selections to a maximum number of such successful matches.
     * Zero or negative values do not enforce this constraint.
     *
     * @param maximum the maximum, or zero or a negative number for no limit
     */
    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }

    /**
     * This method accepts Folderable elements that are instances of
     * desiredClass specified on construction, including its subclasses.
     *
     * @param element the proposed element
     * @return true if the proposal is valid, otherwise false
     */
    public boolean accepts(Folderable element) {

        // Maximum == zero or less implies any number may be found.
        if (maximum > 0 && count >= maximum)
            return false;

        // Accept instances of desiredClass and of its subclasses.
        if (desiredClass.isAssignableFrom(element.getClass())) {
            // The count only advances on a match, so a selector set to a maximum of 3 accepts the
            // first three instances and refuses everything after, including further matches. The
            // count is never reset, so one instance serves a single selection run.
            ++count;
            return true;
        } else
            return false;
    }

    /**
     * This type of selection has a type that matches (or approximates), the
     * desired class.  If no type resolves, return unknown (-2).
     *
     * @return the type or -2 for unknown
     */
    public int getType() {

        // The lookup uses the exact desired class, not its superclasses; a subclass not registered
        // in typeMap yields -2 even though accepts matches it.
        Integer type = (Integer)typeMap.get(desiredClass);
        
        if (type != null) {
            return type.intValue();
        }
            
        return -2;
    }

    /**
     * A value of -1 means no limit; any value of zero or less behaves the same.
     */
    private int maximum = -1;
    private int count = 0;

    private Class desiredClass;


    static final private Map typeMap;


    static Class folderClass;
    static Class selectionListClass;
    static Class contentTypeClass;
    static Class contentItemClass;
    static Class templateClass;
    static Class scheduleItemClass;
    static Class accountUserClass;
    static Class accountGroupClass;
    static Class portletConfigClass;
    static Class communityPortletConfigClass;
    static Class workflowItemClass;
    static Class workflowItemTemplateClass;

    static {
        typeMap = new HashMap();
        // The null checks are always true here because the static fields start null and this block
        // runs once, so each class is loaded exactly once. loadClass turns a missing interface
        // class into NoClassDefFoundError, which fails class initialization.
        typeMap.put(folderClass==null?(folderClass=loadClass("com.lansadex.content.data.Folder")):folderClass, new Integer(0));
        typeMap.put(selectionListClass==null?(selectionListClass=loadClass("com.lansadex.content.data.SelectionList")):selectionListClass, new Integer(8));
        typeMap.put(contentTypeClass==null?(contentTypeClass=loadClass("com.lansadex.content.data.ContentType")):contentTypeClass, new Integer(2));
        typeMap.put(contentItemClass==null?(contentItemClass=loadClass("com.lansadex.content.data.ContentItem")):contentItemClass, new Integer(3));
        typeMap.put(templateClass==null?(templateClass=loadClass("com.lansadex.content.data.Template")):templateClass, new Integer(1));
        typeMap.put(scheduleItemClass==null?(scheduleItemClass=loadClass("com.lansadex.content.data.ScheduleItem")):scheduleItemClass, new Integer(4));
        typeMap.put(accountUserClass==null?(accountUserClass=loadClass("com.lansadex.content.data.AccountUser")):accountUserClass, new Integer(5));
        typeMap.put(accountGroupClass==null?(accountGroupClass=loadClass("com.lansadex.content.data.AccountGroup")):accountGroupClass, new Integer(6));
        typeMap.put(portletConfigClass==null?(portletConfigClass=loadClass("com.lansadex.content.data.PortletConfig")):portletConfigClass, new Integer(20));
        typeMap.put(communityPortletConfigClass==null?(communityPortletConfigClass=loadClass("com.lansadex.content.data.CommunityPortletConfig")):communityPortletConfigClass, new Integer(21));
        typeMap.put(workflowItemClass==null?(workflowItemClass=loadClass("com.lansadex.content.data.WorkflowItem")):workflowItemClass, new Integer(13));
        typeMap.put(workflowItemTemplateClass==null?(workflowItemTemplateClass=loadClass("com.lansadex.content.data.WorkflowItemTemplate")):workflowItemTemplateClass, new Integer(19));

        // Add some classes from the Rdbi implementation to make it
        // work across implementations.
        try {

            // All of these share one try block, so the first class that cannot be found stops the
            // registration of every entry after it. The entries before it are kept, and the error
            // is only printed.
            typeMap.put(Class.forName("com.lansadex.content.data.impl.RdbiFolder"), new Integer(0));
            typeMap.put(Class.forName("com.lansadex.content.data.impl.RdbiSelectionList"), new Integer(8));
            typeMap.put(Class.forName("com.lansadex.content.data.impl.RdbiContentType"), new Integer(2));
            typeMap.put(Class.forName("com.lansadex.content.data.impl.RdbiContentItem"), new Integer(3));
            typeMap.put(Class.forName("com.lansadex.content.data.impl.RdbiTemplate"), new Integer(1));
            typeMap.put(Class.forName("com.lansadex.content.data.impl.RdbiScheduleItem"), new Integer(4));
            typeMap.put(Class.forName("com.lansadex.content.data.impl.RdbiAccountUser"), new Integer(5));
            typeMap.put(Class.forName("com.lansadex.content.data.impl.RdbiAccountGroup"), new Integer(6));
            typeMap.put(Class.forName("com.lansadex.content.data.impl.RdbiPortletConfig"), new Integer(20));
            typeMap.put(Class.forName("com.lansadex.content.data.impl.RdbiCommPortletConfig"), new Integer(21));
            typeMap.put(Class.forName("com.lansadex.content.data.impl.RdbiWorkflowItem"), new Integer(13));
            typeMap.put(Class.forName("com.lansadex.content.data.impl.RdbiWorkflowItemTemplate"), new Integer(19));

            // Local and remote workflow variants map to the same types.
            typeMap.put(Class.forName("com.lansadex.content.data.impl.RdbiWorkflowItemLocal"), new Integer(13));
            typeMap.put(Class.forName("com.lansadex.content.data.impl.RdbiWorkflowItemTemplateLocal"), new Integer(19));

            typeMap.put(Class.forName("com.lansadex.content.data.impl.RdbiWorkflowItemRemote"), new Integer(13));
            typeMap.put(Class.forName("com.lansadex.content.data.impl.RdbiWorkflowItemTemplateRemote"), new Integer(19));

        } catch (ClassNotFoundException e) {
            e.printStackTrace(ContentSystem.err);
        }
    }

    /**
     * Converts the checked ClassNotFoundException into an Error so it can be used inside a static
     * initializer expression.
     */
    static Class loadClass(String className) {

        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
