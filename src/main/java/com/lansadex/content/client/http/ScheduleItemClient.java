package com.lansadex.content.client.http;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.StringResource;
import com.lansadex.content.app.ScheduleItemEditor;
import com.lansadex.content.app.ScheduleItemEdits;
import com.lansadex.content.app.Session;
import com.lansadex.content.app.ValueException;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.ScheduleItem;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.Unique;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataLockedException;
import com.lansadex.content.management.MBeanServerStartup;
import com.lansadex.content.publish.mbeans.schedule.PublishSchedulerImplMBean;
import com.lansadex.content.security.error.ContentSecurityException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HTTP Interface to ScheduleItemEditor. This class is instantiated in response to
 * HTTP requests to view and edit schedule items.
 */
public class ScheduleItemClient extends MultiEditorClient {
	/**
	 * Construct an instance of ScheduleItemClient
	 * @param session The session in which the client is run
	 * @param item The publishable item
	 */
	private ScheduleItemClient(Session session, Publishable item) throws DataException, DoesNotExistException {
		super(new ScheduleItemEditor(session, item, false));
	}

    /**
     * Get the schedule item page for the request
     * @param request HTTP request
     * @param response HTTP response
     * @return ScheduleItemPage The schedule item page
     */
    public static ScheduleItemPage getScheduleItemPage(HttpServletRequest request, HttpServletResponse response) {
        return (ScheduleItemPage)getHttpPage(factory, request, response);
    }
	
	/**
	 * Update the state of the client
	 * @param request HTTP request
	 * @param response HTTP response
	 * @return <b>true</b> if successful, <b>false</b> otherwise
	 */
	protected boolean updateState(HttpServletRequest request, HttpServletResponse response) {
		if (!super.updateState(request, response))
			return false;

		// Cancel skips reading form fields, so edits about to be discarded are not pushed into the
		// editor.
		if(HttpClient.getActionId(request) == ACTION_CANCEL) {
			return true;
		}
		
		// data state 0 holds the publish schedule, 1 the expire schedule
		if (dataState[0].wasEditing) {
			ScheduleItemEdits pubEdits = ((ScheduleItemEditor)editor).getPublishEdits();
			// A missing pubRecurOption becomes 0 and a missing weeklyDow becomes -1, the value the
			// day list shows as blank.
			pubEdits.recurOption = HttpClient.getIntParameter(request, "pubRecurOption", 0);
			pubEdits.onceDate = ContentItemPortalClient.getDateProperty(request, SCHEDULE_PUBLISH_ONCE_DATE_POSITION);
			pubEdits.dailyTime = ContentItemPortalClient.getTimePickerProperty(request, SCHEDULE_PUBLISH_DAILY_TIME_POSITION);
			pubEdits.weeklyDow = HttpClient.getIntParameter(request, "weeklyDow", -1);
			pubEdits.weeklyTime = ContentItemPortalClient.getTimePickerProperty(request, SCHEDULE_PUBLISH_WEEKLY_TIME_POSITION);
			((ScheduleItemEditor)editor).updatePublishEdits(pubEdits);
		}
		
		// Expire edits carry only a recurrence option and a once date, with no daily or weekly
		// times.
		if (dataState[1].wasEditing) {
			ScheduleItemEdits expEdits = ((ScheduleItemEditor)editor).getExpireEdits();
			expEdits.recurOption = HttpClient.getIntParameter(request, "expRecurOption", 0);
			expEdits.onceDate = ContentItemPortalClient.getDateProperty(request, SCHEDULE_EXPIRE_ONCE_DATE_POSITION);
			((ScheduleItemEditor)editor).updateExpireEdits(expEdits);
		}
		
		return true;
	}
	
	/**
	 * Execute actions specified in the request
	 * @param request HTTP request
	 * @param response HTTP response
	 * @return <b>true</b> if successful, <b>false</b> otherwise
	 */
	protected boolean executeActions(HttpServletRequest request, HttpServletResponse response) {
		int actionId = getActionId(request);
		try {
			switch(actionId)
			{
			case ACTION_SAVE:
			case ACTION_SAVE_AND_CLOSE:
				// Flags are set after saveEdits, so if saving throws they keep their earlier
				// values.
				((ScheduleItemEditor)editor).saveEdits();
				for (int i=0; i<dataState.length; i++) {
					dataState[i].saved = true;
					dataState[i].changed = false;
				}
				
				// Close happens before the scheduler refresh, so a failing refresh still leaves
				// the client closed.
				if (actionId == ACTION_SAVE_AND_CLOSE)
					close();
				
				// Refresh the publish scheduler
				PublishSchedulerImplMBean mbean = MBeanServerStartup.getScheduler();
				// The scheduler is refreshed after every save so it picks up the new schedule.
				mbean.refresh();	
				break;
				
			case ACTION_CANCEL:
				// Only the changed flags are cleared; saved flags keep their earlier values.
				for (int i=0; i<dataState.length; i++) {
					dataState[i].changed = false;
				}
				
				((ScheduleItemEditor)editor).cancelEdits();
				close();
				break;
					
			default:
				return super.executeActions(request, response);
			}
		} catch (ValueException e) {
			message = e.getMessage();
		} catch (DataException e) {
			// A lock held elsewhere is reported with the editor's not-editing message; other data
			// errors without a user message are logged and report the general failure.
			if (e instanceof DataLockedException) {
				message = editor.getNotEditingMessage();
			} else {
				if(e.hasUserMessage()) {
					message = e.getMessage();
				} else {
					e.printStackTrace(ContentSystem.err);
					message = StringResource.get("ScheduleItemGeneralFailure");
				}
			}
                
		} catch (Exception e) {
			e.printStackTrace(ContentSystem.err);
			// Both branches set the same message, so every action reports the same general
			// failure.
			switch(actionId)
			{
			case ACTION_SAVE:
			case ACTION_SAVE_AND_CLOSE:
					message = StringResource.get("ScheduleItemGeneralFailure");
					break;
				default:
					message = StringResource.get("ScheduleItemGeneralFailure");
					break;
				}
			}	
		// Always true, so the page is rendered even after an error.
		return true;
	}
	
	/**
	 * Update the page for the client
	 * @return <b>true</b> if successful, <b>false</b> otherwise
	 */
	protected boolean updatePage() {
		try {		
			ScheduleItemPage page = new ScheduleItemPage(this);
			if (!super.updatePage(page))
				return false;
			
			page.publishableName = ((ScheduleItemEditor)editor).getPublishableItemName();
			
			ScheduleItemEdits pubEdits = ((ScheduleItemEditor)editor).getPublishEdits();
			ScheduleItemEdits expEdits = ((ScheduleItemEditor)editor).getExpireEdits();			
			
			page.pubRecurOption = pubEdits.recurOption;
			page.scheduledPublishOnceDate = pubEdits.onceDate;
			page.scheduledPublishDailyTime = pubEdits.dailyTime;
			page.scheduledPublishWeeklyDow = pubEdits.weeklyDow;
			page.scheduledPublishWeeklyTime = pubEdits.weeklyTime;
			
			page.expRecurOption = expEdits.recurOption;
			page.scheduledExpireOnceDate = expEdits.onceDate;

			ScheduleItem schedPublishItem = ((ScheduleItemEditor)editor).getPublishScheduleItem();		
			page.lastPublishedDate = schedPublishItem.getLastOperationDate();
			
			// Hitting the MBeanServer to ask if there was a publishing error
			PublishSchedulerImplMBean mbean = MBeanServerStartup.getScheduler();
			// The schedule error is looked up by the publish schedule item's unique id string;
			// null means no error is recorded.
			page.publishingError =  mbean.getScheduleError(schedPublishItem.getUniqueId().uniqueString());
			page.isPublishExpired = schedPublishItem.isExpired();
			
			this.page = page;
			return true;
		} catch (DataException e) {
			// Data errors here become unchecked, so the page update fails instead of returning
			// false.
			throw new ContentRuntimeException("com.lansadex.content.client.http.ContentItemClient.updatePage(): Unexpected exception: " + e);
		}
	}

	
	////////////////////////////////////////////////////////////
	//
	// The Client Factory
	//
	////////////////////////////////////////////////////////////
	
	/**
	 * Factory for creating HTTP Interfaces to the Schedule Item Application
	 */
	protected static class ScheduleItemClientFactory extends PortalClientFactory {
        /**
         * Create an HttpPage initialized with the appropriate error message
         * @param msg Message displayed by the page
         * @return HttpPage The created page
         */
		public HttpPage createHttpPage(String msg) {
			return new ScheduleItemPage(msg);
		}

        
        /**
         * Create an HttpClient initialized with the Schedule Item Application
         * @param request The HTTP Request
         * @param response The HTTP Response
         * @return ScheduleItemClient The created client
         * @throws ContentException Unexpected content error
         * @throws DataException Unexpected data error
         * @throws DoesNotExistException An object does not exist
         * @throws ContentSecurityException User is not authorized for this application
         */
		public HttpClient createHttpClient(HttpServletRequest request, HttpServletResponse response) throws ContentException, DataException, DoesNotExistException, ContentSecurityException {
			String contentItemId = request.getParameter("ciid");
			Session session = getSession(request, response);
			
			if (contentItemId != null) {
				Site site = session.getSite();
				Unique.Id uId = site.makeUniqueId(contentItemId);
				// Throws ClassCastException if the ciid id names an object that is not
				// Publishable.
				Publishable publishable = (Publishable)site.getUniqueObject(uId);
                
				ScheduleItemClient dynamicClient = new ScheduleItemClient(session, publishable);
                dynamicClient.messageType = 0;
                // If either schedule (0 publish, 1 expire) cannot be edited, the client opens with
                // the not-editing message and message type 3.
                if(!dynamicClient.editor.amEditing(0) || !dynamicClient.editor.amEditing(1)) {
                    dynamicClient.message = dynamicClient.editor.getNotEditingMessage();
                    dynamicClient.messageType = 3;
                }
                
                return dynamicClient;
			} else {
				throw new ContentRuntimeException("ScheduleItemClient: Missing parameter - ciid");				
			}
		}
		
        /**
         * forceRefresh
         *
         * @returns boolean
         */
		public boolean forceRefresh() {
			// This client never forces a refresh, unlike the rename client.
			return false;
		}
	}
	private static final ScheduleItemClientFactory factory = new ScheduleItemClientFactory();
	
	/** Id for the save action */
	public static final int ACTION_SAVE          = 100;

	/** Id for the cancel action (no changes saved) */
	public static final int ACTION_CANCEL        = 101;

	/** Id for the save and close action */
	public static final int ACTION_SAVE_AND_CLOSE = 102;
		
	/** Schedule publish weekly time property position */
	public static final int SCHEDULE_PUBLISH_WEEKLY_TIME_POSITION = 1;
	
	/** Schedule publish daily time property position */
	public static final int SCHEDULE_PUBLISH_DAILY_TIME_POSITION  = 2;
	
	/** Schedule publish once date property position */
	public static final int SCHEDULE_PUBLISH_ONCE_DATE_POSITION   = 3;
	
	/** Schedule expire once date property position */
	public static final int SCHEDULE_EXPIRE_ONCE_DATE_POSITION    = 4;
}
