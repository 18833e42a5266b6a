/*
 * Checks that the publish scheduler MBean runs schedule items at their time, that a failed run is
 * kept as an error under the schedule's id, and how recurrences compute their next time.
 * schedule() saves a schedule item and then refreshes the scheduler so it picks up the item, and
 * within() polls a condition until a timeout. The recurrence tests compare getNextOccurence in
 * whole seconds with next(), which walks day by day from now to the first matching hour and
 * minute. Schedule times lie a second or two ahead, so the timing tests wait with polling rather
 * than fixed sleeps.
 */
package com.lansadex.content.publish;

import static com.lansadex.content.publish.Publishing.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lansadex.content.ContentSystem;
import com.lansadex.content.data.ContentItem;
import com.lansadex.content.data.ContentType;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.Publishable;
import com.lansadex.content.data.Recurrence;
import com.lansadex.content.data.ScheduleItem;
import com.lansadex.content.data.Site;
import com.lansadex.content.management.MBeanServerStartup;
import com.lansadex.content.publish.mt.MtPublisher;
import com.lansadex.content.publish.mbeans.schedule.PublishSchedulerImplMBean;

/**
 * The publish scheduler MBean publishes and expires at a schedule item's time;
 * a failure goes to its error store. And the recurrence the next time comes from.
 */
class ScheduleJobTest
{
  private static Site site;

  @BeforeAll
  static void open() throws Exception
  {
    site = site();
  }

  /**
   * The schedule's name is its own unique id, so every call makes a new name.
   */
  private static ScheduleItem schedule(Publishable item, int operation, Date at) throws Exception
  {
    ScheduleItem schedule = site.getScheduleToolbox().createScheduleItem();
    schedule.setName(schedule.getUniqueId().uniqueString());
    schedule.setOperationType(operation);
    schedule.setItemIds(new HashSet(Collections.singleton(item.getUniqueId())));
    schedule.setBeginDate(at);
    schedule.enable(true);
    schedule.save();
    schedule.cancel();
    // Without this refresh the scheduler would not yet know the new item and would miss its time.
    MBeanServerStartup.getScheduler().refresh();
    return schedule;
  }

  private static boolean within(long millis, java.util.function.BooleanSupplier done) throws Exception
  {
    // Polls every 100 ms until the condition holds or the time is up.
    for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end && !done.getAsBoolean();) {
      Thread.sleep(100);
    }
    // The condition is read once more after the loop, so one that became true at the last moment
    // still counts.
    return done.getAsBoolean();
  }

  @Test
  void publishesAndExpiresAtTheScheduledTimeAndKeepsFailures() throws Exception
  {
    File root = clean(new File("target/schedule-test").getAbsoluteFile());
    Folder folder = folder(site.getRootFolder(), "scheduled");
    target(folder, root.toURI() + "/");
    ContentType type = pageType(folder, "scheduled page");
    ContentItem item = page(folder, type, "later", "Later", null);
    // The orphan sits in a folder with no target, so its scheduled publish fails.
    ContentItem orphan = page(folder(site.getRootFolder(), "scheduled without target"), type, "orphan", "Orphan", null);
    File page = new File(root, "site/later.html");

    // The publish is due 1.5 s from now; half a second in, the page must not exist yet.
    long at = System.currentTimeMillis() + 1500;
    schedule(item, ScheduleItem.OperationTypes.PUBLISH, new Date(at));
    Thread.sleep(500);
    assertNull(read(page));
    assertTrue(within(15000, () -> page.isFile()));
    // The file's time may be up to one second before the scheduled time and still pass.
    assertTrue(page.lastModified() >= at - 1000);
    assertEquals("<html>Later</html>", read(page));

    schedule(item, ScheduleItem.OperationTypes.EXPIRE, new Date(System.currentTimeMillis() + 1000));
    assertTrue(within(15000, () -> !page.exists()));

    // Scheduled for now, so it runs at once; its error is kept under the schedule's unique id
    // string.
    String id = schedule(orphan, ScheduleItem.OperationTypes.PUBLISH, new Date()).getUniqueId().uniqueString();
    PublishSchedulerImplMBean scheduler = MBeanServerStartup.getScheduler();
    assertTrue(within(15000, () -> scheduler.hasScheduleError(id)));
    assertEquals("ScheduleErrorFailedToPublishGeneral", scheduler.getScheduleError(id).stringResourceKey);
  }

  /** A folder whose recurring publish schedule has run before and has no begin date still publishes. */
  @Test
  void publishesAFolderWithARecurringScheduleWithoutBeginDate() throws Exception
  {
    File root = clean(new File("target/schedule-test/recurring").getAbsoluteFile());
    Folder folder = folder(site.getRootFolder(), "recurring");
    target(folder, root.toURI() + "/");
    page(folder, pageType(folder, "recurring page"), "daily", "Daily", null);
    ScheduleItem schedule = site.getScheduleToolbox().createScheduleItem();
    schedule.setName(schedule.getUniqueId().uniqueString());
    schedule.setOperationType(ScheduleItem.OperationTypes.PUBLISH);
    schedule.setItemIds(new HashSet(Collections.singleton(folder.getUniqueId())));
    schedule.getRecurrence().getDaily().setInterval(1);
    // The hour lies 12 hours from the current hour, so at 15:00 it is (15 + 12) % 24 = 3, far from
    // now.
    schedule.getRecurrence().getDaily().getHourly().addHour((Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 12) % 24);
    schedule.getRecurrence().getDaily().getMinutes().addMinute(0);
    schedule.setBeginDate(null);
    schedule.enable(true);
    schedule.save();
    // The last operation date is set after save and before cancel, so the schedule counts as
    // having run before.
    schedule.setLastOperationDate(new Date());
    schedule.cancel();

    // Publishing the folder by task must still work with this schedule in place.
    run(new PublishTask(folder));
    assertEquals("<html>Daily</html>", read(new File(root, "site/daily.html")));
  }

  /** MtPublisher's scheduled publish of a folder leaves an item with a schedule of its own to it. */
  @Test
  void autoPublishSkipsItemsWithTheirOwnSchedule() throws Exception
  {
    File root = clean(new File("target/schedule-test/mt").getAbsoluteFile());
    Folder folder = folder(site.getRootFolder(), "mt scheduled");
    target(folder, root.toURI() + "/");
    ContentType type = pageType(folder, "mt scheduled page");
    page(folder, type, "now", "Now", null);
    // Tomorrow is now plus 24 * 3600 * 1000 = 86,400,000 ms.
    Date tomorrow = new Date(System.currentTimeMillis() + 24 * 3600 * 1000L);
    schedule(page(folder, type, "tomorrow", "Tomorrow", null), ScheduleItem.OperationTypes.PUBLISH, tomorrow);
    // The folder and the tomorrow item both get schedules, while the now item has none of its own.
    schedule(folder, ScheduleItem.OperationTypes.PUBLISH, tomorrow);
    usePublisher(MtPublisher.class);
    // The finally puts LegacyPublisher back even when autoPublish throws.
    try {
      ContentSystem.getPublisher().autoPublish(folder, ContentSystem.out, true);
    } finally {
      usePublisher(LegacyPublisher.class);
    }
    assertEquals("<html>Now</html>", read(new File(root, "site/now.html")));
    assertNull(read(new File(root, "site/tomorrow.html")));
  }

  /** Recurrences count from now: the next daily or weekly time still ahead. */
  @Test
  void recurrenceGivesTheNextTime() throws Exception
  {
    Date now = new Date();
    Recurrence recurrence = site.getScheduleToolbox().createScheduleItem().getRecurrence();
    recurrence.getDaily().setInterval(1);
    recurrence.getDaily().getHourly().addHour(0);
    recurrence.getDaily().getMinutes().addMinute(0);
    // Daily at 00:00 every day, so the next time is the coming midnight.
    assertEquals(next(now, -1, 0, 0), recurrence.getNextOccurence(now).getTime() / 1000);

    recurrence.removeAll();
    recurrence.getWeekly().setInterval(1);
    // Calendar.FRIDAY - 1 is 5, while next() expects Calendar.FRIDAY, 6: the recurrence counts
    // weekdays from 0 where Calendar counts from 1.
    recurrence.getWeekly().addDayOfTheWeek(Calendar.FRIDAY - 1);
    recurrence.getDaily().getHourly().addHour(9);
    recurrence.getDaily().getMinutes().addMinute(15);
    assertEquals(next(now, Calendar.FRIDAY, 9, 15), recurrence.getNextOccurence(now).getTime() / 1000);
  }

  /** With several weekdays the nearest one comes next. */
  @Test
  void weeklyRecurrenceTakesTheNearestOfItsDays() throws Exception
  {
    Date now = new Date();
    Calendar today = Calendar.getInstance();
    today.setTime(now);
    // DAY_OF_WEEK % 7 gives tomorrow in the recurrence's zero-based count: on Tuesday, 3 % 7 = 3,
    // Wednesday; on Saturday, 7 % 7 = 0, Sunday.
    int tomorrow = today.get(Calendar.DAY_OF_WEEK) % 7;
    Recurrence recurrence = site.getScheduleToolbox().createScheduleItem().getRecurrence();
    recurrence.getWeekly().setInterval(1);
    recurrence.getWeekly().addDayOfTheWeek(tomorrow);
    // The day after tomorrow is also set; tomorrow, Calendar day tomorrow + 1, must win as the
    // nearer one.
    recurrence.getWeekly().addDayOfTheWeek((tomorrow + 1) % 7);
    recurrence.getDaily().getHourly().addHour(9);
    recurrence.getDaily().getMinutes().addMinute(15);
    assertEquals(next(now, tomorrow + 1, 9, 15), recurrence.getNextOccurence(now).getTime() / 1000);
  }

  /** A recurring item whose begin date is still ahead runs first after that date. */
  @Test
  void recurringItemWaitsForItsBeginDate() throws Exception
  {
    // The begin date lies 3 * 24 * 3600 * 1000 ms, three days, ahead.
    Date begin = new Date(System.currentTimeMillis() + 3 * 24 * 3600 * 1000L);
    ScheduleItem schedule = site.getScheduleToolbox().createScheduleItem();
    schedule.setBeginDate(begin);
    schedule.getRecurrence().getDaily().setInterval(1);
    schedule.getRecurrence().getDaily().getHourly().addHour(0);
    schedule.getRecurrence().getDaily().getMinutes().addMinute(0);
    // The first run is the first midnight after the begin date, not the coming one.
    assertEquals(next(begin, -1, 0, 0), schedule.getNextOperationDate().getTime() / 1000);
    schedule.cancel();
  }

  /** A week of the year above 31 is kept as itself, and week 32 counts as set. */
  @Test
  void weeksOfTheYearAboveThirtyOneKeepTheirPlace() throws Exception
  {
    Recurrence recurrence = site.getScheduleToolbox().createScheduleItem().getRecurrence();
    // Week 40 must read back as 40 and must not also set week 8.
    recurrence.getWeekly().addWeekOfTheYear(40);
    assertTrue(recurrence.getWeekly().hasWeekOfTheYear(40));
    assertFalse(recurrence.getWeekly().hasWeekOfTheYear(8));
    recurrence.getWeekly().removeAll();
    recurrence.getWeekly().setInterval(1);
    recurrence.getWeekly().addWeekOfTheYear(32);
    assertFalse(recurrence.isValid());
  }

  /** A day of the year above 31 is kept as itself, day 32 counts as set, and day 366 is looked for. */
  @Test
  void daysOfTheYearAboveThirtyOneKeepTheirPlace() throws Exception
  {
    Recurrence recurrence = site.getScheduleToolbox().createScheduleItem().getRecurrence();
    recurrence.getDaily().addDayOfTheYear(366);
    // Only checks that looking for day 366 returns without an exception.
    recurrence.getNextOccurence(new Date());
    recurrence.getDaily().addDayOfTheYear(200);
    assertTrue(recurrence.getDaily().hasDayOfTheYear(200));
    assertFalse(recurrence.getDaily().hasDayOfTheYear(8));
    recurrence.removeAll();
    recurrence.getDaily().setInterval(1);
    recurrence.getDaily().addDayOfTheYear(32);
    assertFalse(recurrence.isValid());
  }

  /** The first time at hour:minute (on the given weekday, or any day for -1) after now, in seconds. */
  private static long next(Date now, int weekday, int hour, int minute)
  {
    Calendar time = Calendar.getInstance();
    time.setTime(now);
    time.set(Calendar.HOUR_OF_DAY, hour);
    time.set(Calendar.MINUTE, minute);
    time.set(Calendar.SECOND, 0);
    time.set(Calendar.MILLISECOND, 0);
    // Moves one day at a time until the time lies after now and, when weekday is 0 or more, falls
    // on that Calendar weekday; on a Wednesday at 10:00 with 9:15 and Friday, the result is Friday
    // 9:15.
    while (!time.getTime().after(now) || (weekday >= 0 && time.get(Calendar.DAY_OF_WEEK) != weekday)) {
      time.add(Calendar.DAY_OF_YEAR, 1);
    }
    // Returns whole seconds, dropping milliseconds, to match the getTime() / 1000 comparisons.
    return time.getTimeInMillis() / 1000;
  }
}
