/*
 * Schedules and delivers a work-hours reminder from a JSON config stored in "reminders"
 * preferences. schedule cancels the single alarm and, when reminders are enabled, sets it for the
 * next selected weekday at the configured time. onReceive posts a notification only if the
 * reminder is enabled and the saved app state has no entry for today, then calls schedule again,
 * so each firing sets up the next one.
 */
package it.pelnoren.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReminderReceiver extends BroadcastReceiver {
    static final String ACTION = "it.pelnoren.app.REMIND";

    /**
     * A missing or unparseable config gives an empty object, which reads as disabled.
     */
    static JSONObject config(Context context) {
        try {
            return new JSONObject(context.getSharedPreferences("reminders", Context.MODE_PRIVATE)
                .getString("config", "{}"));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    static void schedule(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The same request code, target and action are used every time, so this PendingIntent
        // matches the one already set and cancel can remove it.
        PendingIntent alarm = PendingIntent.getBroadcast(context, 77,
            new Intent(context, ReminderReceiver.class).setAction(ACTION),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Cancelling first means that disabling the reminder or clearing the days leaves no alarm
        // behind.
        manager.cancel(alarm);
        JSONObject config = config(context);
        if (!config.optBoolean("enabled")) return;
        try {
            JSONArray days = config.optJSONArray("days");
            if (days == null || days.length() == 0) return;
            // The time must parse as a LocalTime such as "18:00"; a bad value throws, is caught,
            // and no alarm is set.
            LocalTime time = LocalTime.parse(config.optString("time", "18:00"));
            ZonedDateTime now = ZonedDateTime.now();
            ZonedDateTime next = null;
            // Find the first selected weekday (0 = Monday) whose reminder time is still ahead.
            for (int offset = 0; offset < 8; offset++) {
                ZonedDateTime candidate = now.plusDays(offset).withHour(time.getHour())
                    .withMinute(time.getMinute()).withSecond(0).withNano(0);
                int day = candidate.getDayOfWeek().getValue() - 1;
                boolean allowed = false;
                for (int index = 0; index < days.length(); index++) {
                    if (days.optInt(index, -1) == day) allowed = true;
                }
                if (allowed && candidate.isAfter(now)) {
                    next = candidate;
                    break;
                }
            }
            if (next != null) {
                // The alarm is inexact but may fire while the device is idle.
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    next.toInstant().toEpochMilli(), alarm);
            }
        } catch (Exception ignored) {
        }
    }

    @Override public void onReceive(Context context, Intent intent) {
        if (ACTION.equals(intent.getAction())) {
            JSONObject config = config(context);
            boolean alreadyLogged = false;
            // Any failure to read or parse the state leaves alreadyLogged false, so the reminder
            // is shown.
            try (InputStream data = new AtomicFile(MainActivity.stateFile(context)).openRead()) {
                JSONObject state = new JSONObject(new String(MainActivity.readLimited(data), StandardCharsets.UTF_8));
                // Today is looked up as a key in yyyy-MM-dd form, as produced by
                // LocalDate.toString.
                alreadyLogged = state.optJSONObject("entries") != null
                    && state.optJSONObject("entries").has(LocalDate.now().toString());
            } catch (Exception ignored) {
            }
            if (!alreadyLogged && config.optBoolean("enabled")) {
                NotificationManager manager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Codes "sq", "ro" and "en" pick their own texts; any other code, including the
                // default "it", gets the final pair.
                String language = config.optString("language", "it");
                String channelName = language.equals("sq") ? "Ora e punës"
                    : language.equals("ro") ? "Orele de lucru"
                    : language.equals("en") ? "Your working hours" : "Le tue ore di lavoro";
                String text = language.equals("sq") ? "A i shënove orët e sotme?"
                    : language.equals("ro") ? "Ai notat orele de astăzi?"
                    : language.equals("en") ? "Have you recorded today’s hours?" : "Hai segnato le ore di oggi?";
                // Creating the channel on every firing is harmless because an existing id is
                // reused, and it keeps the name in the current language.
                manager.createNotificationChannel(new NotificationChannel(
                    "work-hours", channelName, NotificationManager.IMPORTANCE_DEFAULT));
                PendingIntent open = PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                try {
                    // A SecurityException from posting is swallowed, so the alarm is still
                    // rescheduled below.
                    manager.notify(77, new Notification.Builder(context, "work-hours")
                        .setSmallIcon(R.drawable.notification_icon).setContentTitle(channelName)
                        .setContentText(text).setContentIntent(open).setAutoCancel(true).build());
                } catch (SecurityException ignored) {
                }
            }
        }
        // Runs for every intent, not only ACTION, so each delivery re-arms the alarm.
        schedule(context);
    }
}
