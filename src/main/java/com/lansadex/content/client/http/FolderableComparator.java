/*
 * Orders navigator entries such as folders, content items, content types, selection lists and
 * templates for display. compare groups entries by category first, then applies the chosen primary
 * and secondary columns, each of which can be reversed. It falls back to name order when neither
 * chosen column is the name. doCompare maps a column code to one of the value getters, which pull
 * a string or date from the entry and catch exceptions, returning null or an empty string instead.
 * Nulls sort after real values in ascending order, and strings compare without regard to case.
 */
package com.lansadex.content.client.http;

import com.lansadex.content.app.Session;
import com.lansadex.content.data.Account;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Folderable;
import com.lansadex.content.data.Nameable;
import com.lansadex.content.data.PortletConfig;
import com.lansadex.content.data.ScheduleItem;
import com.lansadex.content.data.SelectionList;
import com.lansadex.content.data.Template;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.Versionable;
import com.lansadex.content.data.WorkflowItem;
import com.lansadex.content.data.WorkflowStageItem;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.management.MBeanServerStartup;
import com.lansadex.content.publish.mbeans.schedule.PublishSchedulerImplMBean;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FolderableComparator implements Comparator {
    Session session;
    /**
     * Column codes from the COMPARE_ constants; an unknown code makes that pass a tie after a
     * logged warning.
     */
    int primary;
    int secondary;
    boolean reversePrimary;
    boolean reverseSecondary;
    /**
     * Column codes accepted by doCompare; COMPARE_CATEGORY is also the first pass of every
     * comparison.
     */
    public static final int COMPARE_NAME = 0;
    public static final int COMPARE_CATEGORY = 1;
    public static final int COMPARE_TYPE_NAME = 2;
    public static final int COMPARE_PATH = 3;
    public static final int COMPARE_ASSIGNEE = 4;
    public static final int COMPARE_STAGE = 5;
    public static final int COMPARE_CREATED = 6;
    public static final int COMPARE_MODIFIED = 7;
    public static final int COMPARE_SCHEDULE = 8;    
    public static final int COMPARE_DUE_DATE = 9;    
    public static final int COMPARE_GADGET = 10;    
    public static final int COMPARE_CONTAINER = 11;    
    /**
     * Category ranks from getCategorySortValue; lower ranks sort first, so folders precede content
     * items, content types, selection lists and templates.
     */
    public static final int FOLDER_SORT_VALUE = 0;
    public static final int CONTENT_ITEM_SORT_VALUE = 10;
    public static final int CONTENT_TYPE_SORT_VALUE = 20;
    public static final int SELECTION_LIST_SORT_VALUE = 30;
    public static final int TEMPLATE_SORT_VALUE = 40;
    private static final Log LOG = LogFactory.getLog(FolderableComparator.class);

    public FolderableComparator(Session session, int primary, int secondary, boolean reversePrimary, boolean reverseSecondary) {
        this.session = session;
        this.primary = primary;
        this.secondary = secondary;
        this.reversePrimary = reversePrimary;
        this.reverseSecondary = reverseSecondary;
    }

    /**
     * Takes both columns and both reverse flags from the navigator preferences.
     */
    public FolderableComparator(Session session, NavigatorPrefs prefs) {
        this(session, prefs.primarySort, prefs.secondarySort, prefs.reversePrimary, prefs.reverseSecondary);
    }

    public int compare(Object a, Object b) {
        // Category is compared first and is never reversed, so reversing a column reorders entries
        // only within each category.
        int retVal = doCompare(1, a, b);
        if(retVal == 0) {
            retVal = doCompare(primary, a, b);
            // Negating also flips null placement: compareNull(null, x) gives 1, which becomes -1,
            // so missing values come first in a reversed column.
            if(reversePrimary)
                retVal *= -1;
        }
        if(retVal == 0) {
            retVal = doCompare(secondary, a, b);
            if(reverseSecondary)
                retVal *= -1;
        }
        // Final tiebreak by name, unreversed, skipped when either chosen column is already the
        // name because that pass has run. With primary 7 and secondary 6, two entries with equal
        // modified and created dates fall back to name order.
        if(retVal == 0 && primary != 0 && secondary != 0)
            retVal = doCompare(0, a, b);
        return retVal;
    }

    private int doCompare(int column, Object a, Object b) {
        int retVal = 0;
        switch(column) {
        // Unknown codes log a warning and leave 0, so they never split ties.
        default:
            LOG.warn((new StringBuffer()).append("FolderableComparator: unknown column type - ").append(column).toString());
            break;

        case COMPARE_NAME:
            retVal = compareStrings(getName(a), getName(b));
            break;

        case COMPARE_CATEGORY:
            // Ranks are boxed so they can use the null-aware compareObjects path; neither is null
            // here.
            retVal = compareObjects(new Integer(getCategorySortValue(a)), new Integer(getCategorySortValue(b)));
            break;

        case COMPARE_TYPE_NAME:
            retVal = compareStrings(getTypeName(a), getTypeName(b));
            break;

        case COMPARE_PATH:
            retVal = compareStrings(getPath(a), getPath(b));
            break;

        case COMPARE_ASSIGNEE:
            retVal = compareStrings(getAssignee(a), getAssignee(b));
            break;

        case COMPARE_STAGE:
            retVal = compareStrings(getStage(a), getStage(b));
            break;

        case COMPARE_CREATED:
            retVal = compareObjects(getCreated(a), getCreated(b));
            break;

        case COMPARE_MODIFIED:
            retVal = compareObjects(getModified(a), getModified(b));
            break;
            
        case COMPARE_SCHEDULE:
            retVal = compareObjects(getNextPublishDate(a), getNextPublishDate(b));
            break;
            
        case COMPARE_DUE_DATE:
            retVal = compareObjects(getDueDate(a), getDueDate(b));
            break;
            
        case COMPARE_GADGET:
            retVal = compareStrings(getGadgetName(a), getGadgetName(b));
            break;
            
        case COMPARE_CONTAINER:
            retVal = compareStrings(getContainerName(a), getContainerName(b));
            break;
        }
        return retVal;
    }

    /**
     * The instanceof checks run in the listed order and the first match wins; an entry of no
     * listed type is logged and ranked 0, tied with folders.
     */
    protected int getCategorySortValue(Object obj) {
        if(obj instanceof Folder)
            return FOLDER_SORT_VALUE;
        if(obj instanceof ContentItem)
            return CONTENT_ITEM_SORT_VALUE;
        if(obj instanceof ContentType)
            return CONTENT_TYPE_SORT_VALUE;
        if(obj instanceof SelectionList)
            return SELECTION_LIST_SORT_VALUE;
        if(obj instanceof Template)
            return TEMPLATE_SORT_VALUE;
        LOG.warn((new StringBuffer()).append("FolderableComparator.getCategorySortValue(Object): Unknown object\n").append(obj).toString());
        return 0;
    }

    private int compareObjects(Comparable a, Comparable b) {
        int retVal = compareNull(a, b);
        // A result of 2 from compareNull means both values are non-null, so compareTo only ever
        // sees two real values.
        if(retVal == 2)
            retVal = a.compareTo(b);
        return retVal;
    }

    private int compareStrings(String a, String b) {
        int retVal = compareNull(a, b);
        // Case is ignored, so "apple" sorts before "Banana" even though 'B' precedes 'a' in plain
        // char order.
        if(retVal == 2)
            retVal = a.compareToIgnoreCase(b);
        return retVal;
    }

    // Nulls sort last; returns 2 when neither value is null
    private int compareNull(Object a, Object b) {
        if(a == null)
            if(b == null)
                return 0;
            else
                return 1;
        if(b == null)
            return -1;
        else
            return 2;
    }

    protected String getName(Object obj) {
        String name = "";
        try {
            // A failed cast or call yields "" rather than null, so such entries sort before named
            // ones in ascending order instead of last.
            name = ((Nameable)obj).getName();
        }
        catch(Exception e) { }
        return name;
    }

    protected String getTypeName(Object item) {
        String typeName = null;
        try {
            ContentType type = null;
            // Only content items and templates have a type; other entries return null and sort
            // last in ascending order.
            if(item instanceof ContentItem)
                type = (ContentType)((ContentItem)item).getType();
            else
            if(item instanceof Template)
                type = (ContentType)((Template)item).getType();
            if(type != null)
                typeName = type.getName();
        }
        catch(Exception e) { }
        return typeName;
    }

    protected String getPath(Object item) {
        String path = "";
        try {
            // Path segments are joined with "/"; on failure the exception is logged at debug level
            // and "" is returned.
            path = ((Folderable)item).getPath("/");
        }
        catch(Exception e) {
            LOG.debug(e.getMessage(), e);
        }
        return path;
    }
    
    private String getAssigneeNames(WorkflowItem wfItem) throws DataException {
        StringBuffer accountNames = new StringBuffer();
        // Names are joined with ", " in the iteration order of getAccounts, so accounts named A
        // and B give "A, B". A DataException passes up to getAssignee, which catches it.
        for (Iterator accountItr = wfItem.getAccounts().iterator(); accountItr.hasNext();) {
            Account account = (Account)accountItr.next();
            accountNames.append(account.getName());
            if (accountItr.hasNext()) {
                accountNames.append(", ");
            }
        }
        return accountNames.toString();
    }

    protected String getAssignee(Object item) {
        String assignee = null;
        if(item instanceof ContentItem)
            try {
                WorkflowItem wfItem = ((ContentItem)item).getWorkflowItem();
                // Only an unfinished workflow counts; completed or absent workflows and
                // non-content entries give null.
                if(wfItem != null && !wfItem.isComplete())
                    assignee = getAssigneeNames(wfItem);
            }
            catch(Exception e) {
                LOG.debug(e.getMessage(), e);
            }
        return assignee;
    }

    protected String getStage(Object item) {
        String stage = null;
        if(item instanceof ContentItem)
            try {
                WorkflowItem wfItem = ((ContentItem)item).getWorkflowItem();
                if(wfItem != null && !wfItem.isComplete()) {
                    WorkflowStageItem wfStage = wfItem.getStage();
                    // Any exception from this lookup is caught below and leaves the stage null.
                    stage = wfStage.getName();
                }
            }
            catch(Exception e) {
                LOG.debug(e.getMessage(), e);
            }
        return stage;
    }

    protected Date getCreated(Object item) {
        Date date = null;
        try {
            // Entries that are not Versionable fail the cast, which is caught, so their date stays
            // null.
            date = ((Versionable)item).getCreatedDate();
        }
        catch(Exception e) {
            LOG.debug(e.getMessage(), e);
        }
        return date;
    }

    protected Date getModified(Object item) {
        Date date = null;
        try {
            date = ((Versionable)item).getModifiedDate();
        }
        catch(Exception e) {
            LOG.debug(e.getMessage(), e);
        }
        return date;
    }
    
    protected Date getNextPublishDate(Object obj) {
        Date date = null;
        try {
            Unique.Id id = ((Unique)obj).getUniqueId();
            PublishSchedulerImplMBean mbean = MBeanServerStartup.getScheduler();
            // Fetches the schedule entries recorded for this entry's unique id from the publish
            // scheduler MBean.
            Set items = mbean.getScheduleItem(id, 0);
            Iterator iter = items.iterator();
            ScheduleItem schedule = null;
            // Use the first enabled schedule
            while (iter.hasNext()) {
                schedule = (ScheduleItem) iter.next();
                if (schedule.isEnabled()) {
                    break;
                } else {
                    // Reset so that, when no schedule is enabled, the loop ends with null rather
                    // than the last disabled schedule.
                    schedule = null;
                }                
            }
            if (schedule != null) {
                // An expired schedule contributes its last operation date, an active one its next
                // operation date.
                if (schedule.isExpired()) {
                    date = schedule.getLastOperationDate();
                } else {
                    date = schedule.getNextOperationDate();
                }
            }
        }
        catch(Exception e) {
            LOG.debug(e.getMessage(), e);
        }
        return date;
    }
    
    protected Date getDueDate(Object item) {
        Date due = null;
        if(item instanceof ContentItem)
            try {
                WorkflowItem wfItem = ((ContentItem)item).getWorkflowItem();
                // As with assignee and stage, a due date comes only from an unfinished workflow.
                if(wfItem != null && !wfItem.isComplete()) {
                    due = wfItem.getDueDate();
                }
            }
            catch(Exception e) {
                LOG.debug(e.getMessage(), e);
            }
        return due;
    }

    protected String getGadgetName(Object item) {
        String gadgetName = "";
        try {
            Collection portlets = ((Folderable)item).getAssociatedPortlets();
            // Only the first portlet in the collection's iteration order is used; an empty
            // collection gives "".
            if (portlets.size() > 0) {
               gadgetName = ((PortletConfig)portlets.iterator().next()).getPortletName();
            }
        }
        catch(Exception e) {
            LOG.debug(e.getMessage(), e);
        }
        return gadgetName;
    }
    
    protected String getContainerName(Object item) {
        String containerName = "";
        try {            
            // A failing cast or call is caught and leaves "".
            containerName = ((Folderable)item).getContainer().getName();
        }
        catch(Exception e) {
            LOG.debug(e.getMessage(), e);
        }
        return containerName;
    }

}
