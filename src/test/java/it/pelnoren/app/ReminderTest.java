/*
 * Tests the reminder flow. A JSON config passed to scheduleReminder becomes readable through
 * ReminderReceiver.config, which is the same "config" entry in the "reminders" preferences that
 * the boot test writes directly. It also sets the next alarm in AlarmManager. ReminderReceiver
 * reacts to boot and to its own ACTION by showing a notification when one is due and setting the
 * next alarm. The helpers compute expected trigger times and weekday indexes relative to today, so
 * the assertions hold on any day the tests run.
 */
package it.pelnoren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

public class ReminderTest extends AppHost {
    /**
     * Shadow of the activity's AlarmManager, whose peekNextScheduledAlarm gives the next trigger
     * the code set.
     */
    ShadowAlarmManager alarms() {
        return shadowOf(activity.getSystemService(AlarmManager.class));
    }

    /**
     * Epoch milliseconds of hour:minute in the default zone, that many days from today, with
     * seconds and nanos zeroed. For example, at(1, 23, 59) is tomorrow at 23:59.
     */
    long at(int days, int hour, int minute) {
        return ZonedDateTime.now().plusDays(days).withHour(hour).withMinute(minute).withSecond(0).withNano(0)
            .toInstant().toEpochMilli();
    }

    /**
     * getValue runs from 1 (Monday) to 7 (Sunday), so this gives 0 to 6, the numbering the
     * config's days list uses.
     */
    int weekday(int days) {
        return LocalDate.now().plusDays(days).getDayOfWeek().getValue() - 1;
    }

    @Test
    public void scheduleReminderStoresTheConfigAndSetsTheNextAlarm() throws Exception {
        start();
        // Only tomorrow's weekday is listed, so the next alarm must be tomorrow at 23:59.
        bridge.scheduleReminder("{\"enabled\":true,\"days\":[" + weekday(1) + "],\"time\":\"23:59\",\"language\":\"en\"}");
        idle();
        assertTrue(ReminderReceiver.config(activity).getBoolean("enabled"));
        assertEquals(at(1, 23, 59), alarms().peekNextScheduledAlarm().getTriggerAtMs());
        // Firing the receiver directly shows exactly one notification, in English because of the
        // config's language.
        new ReminderReceiver().onReceive(activity, new Intent(ReminderReceiver.ACTION));
        List<Notification> shown = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Have you recorded today’s hours?", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        // After firing, the alarm is still tomorrow at 23:59, since tomorrow is the only day
        // listed.
        assertEquals(at(1, 23, 59), alarms().peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void bootCompletedSetsTheNextAlarmFromTheSavedConfig() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("reminders", Context.MODE_PRIVATE).edit()
            .putString("config", "{\"enabled\":true,\"days\":[" + weekday(1) + "],\"time\":\"07:30\"}").commit();
        // No activity is started here; the boot broadcast alone must read the saved config and set
        // tomorrow at 07:30.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(at(1, 7, 30), shadowOf(context.getSystemService(AlarmManager.class))
            .peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void nextAlarmSkipsATimeAlreadyPastToTheSameDayNextWeek() throws Exception {
        start();
        // The "x" entry in days must be tolerated. Today at 00:00 has already passed, so the alarm
        // moves to the same weekday next week, at(7, 0, 0).
        bridge.scheduleReminder("{\"enabled\":true,\"days\":[\"x\"," + weekday(0) + "],\"time\":\"00:00\"}");
        idle();
        assertEquals(at(7, 0, 0), alarms().peekNextScheduledAlarm().getTriggerAtMs());
        // A disabled config, or an enabled one with an empty days list, must leave no alarm
        // pending, even after one was set.
        bridge.scheduleReminder("{\"enabled\":false,\"days\":[0,1,2,3,4,5,6]}");
        idle();
        assertNull(alarms().peekNextScheduledAlarm());
        bridge.scheduleReminder("{\"enabled\":true,\"days\":[]}");
        idle();
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void noReminderWhenTodaysHoursAreLogged() throws Exception {
        start();
        // This config has no time, and the expected alarm at 18:00 tomorrow shows that 18:00 is
        // the default.
        activity.getSharedPreferences("reminders", Context.MODE_PRIVATE).edit()
            .putString("config", "{\"enabled\":true,\"days\":[" + weekday(1) + "]}").commit();
        // A state file whose entries hold today's ISO date as a key counts as hours logged, so no
        // notification is shown.
        Files.write(MainActivity.stateFile(activity).toPath(),
            ("{\"entries\":{\"" + LocalDate.now() + "\":{}}}").getBytes(StandardCharsets.UTF_8));
        new ReminderReceiver().onReceive(activity, new Intent(ReminderReceiver.ACTION));
        assertTrue(shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        assertEquals(at(1, 18, 0), alarms().peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void permissionAnswerComesBackAsAnEvent() throws Exception {
        start();
        // askPermission makes scheduleReminder request POST_NOTIFICATIONS. The denial, passed
        // under the NOTIFICATIONS request code, comes back to the page as the "notifications"
        // event.
        bridge.scheduleReminder("{\"enabled\":true,\"askPermission\":true,\"days\":[0]}");
        idle();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(MainActivity.NOTIFICATIONS,
            new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("denied", event("notifications").getString("status"));
    }
}
