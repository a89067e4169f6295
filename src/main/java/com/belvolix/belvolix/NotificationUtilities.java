/*
 * Registers the app's notification channels on Android 8.0 and later, and reports whether the user
 * has switched one of them off. createNotificationChannels deletes four old channel ids, then
 * creates five current channels with fixed names, descriptions and starting importance. Each
 * are...Disabled check looks up one of those channels by its string-resource id, so
 * createNotificationChannels has to have run first. When notifications are off for the whole app,
 * every channel check answers false, which keeps the app-wide state separate from the per-channel
 * state.
 */
package com.belvolix.belvolix;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

public class NotificationUtilities {
    public static void createNotificationChannels(Context context) {
        // Notification channels exist only from API 26 (O), so below that this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // The old ids are removed before the current ones are created, so the system settings
            // screen lists only current channels.
            manager.deleteNotificationChannel(context.getString(R.string.old_zeno_notification_channel_id));
            manager.deleteNotificationChannel(context.getString(R.string.old_emergency_notification_channel_id));
            manager.deleteNotificationChannel(context.getString(R.string.old_foreground_notification_channel_id));
            manager.deleteNotificationChannel(context.getString(R.string.old_nowsafe_notification_channel_id));

            // High importance lets emergency reminders make a sound and pop up on screen.
            NotificationChannel channel = new NotificationChannel(
                    context.getString(R.string.emergency_alert_notification_channel_id),
                    "Emergency Day Reminders",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Reminders that your goal is going to derail today!");
            manager.createNotificationChannel(channel);

            // Creating a channel that already exists updates its name and description but keeps
            // any importance the user has changed, so running this at every start is harmless.
            channel = new NotificationChannel(
                    context.getString(R.string.lead_day_notification_channel_id),
                    "Lead Day Reminders",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Reminders that your goal is going to derail soon, but not today.");
            manager.createNotificationChannel(channel);

            // IMPORTANCE_NONE creates this channel blocked, so its posts stay hidden until the
            // user raises it in system settings.
            channel = new NotificationChannel(
                    context.getString(R.string.now_safe_notification_channel_id),
                    "\"Now Safe\" Notifications",
                    NotificationManager.IMPORTANCE_NONE);
            channel.setDescription("Your goal was going to derail today, but is now safe. Phew!");
            manager.createNotificationChannel(channel);

            channel = new NotificationChannel(
                    context.getString(R.string.timer_notification_channel_id),
                    "Timers",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Ongoing data entry timers");
            manager.createNotificationChannel(channel);

            channel = new NotificationChannel(
                    context.getString(R.string.announcements_notification_channel_id),
                    "Announcements",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Announcements from Belvolix");
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * This is the app-wide switch, read through the compat library so it also works below API 26.
     */
    public static boolean areAndroidNotificationsDisabled(Context context) {
        return !NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Returns true only when this channel's importance is NONE; if the whole app is blocked it
     * returns false, so callers check that case with areAndroidNotificationsDisabled instead.
     */
    public static boolean areEmergencyRemindersDisabled(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(areAndroidNotificationsDisabled(context)) return false;
            NotificationManager manager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = manager
                    .getNotificationChannel(context
                            .getString(R.string.emergency_alert_notification_channel_id));
            return channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
        }

        //in lower versions, return false because notification channels didn't exist to disable
        return false;
    }
    /**
     * Uses the same rule as areEmergencyRemindersDisabled, applied to the lead-day channel.
     */
    public static boolean areLeadDayRemindersDisabled(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(areAndroidNotificationsDisabled(context)) return false;
            NotificationManager manager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = manager
                    .getNotificationChannel(context
                            .getString(R.string.lead_day_notification_channel_id));
            return channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
        }

        //in lower versions, return false because notification channels didn't exist to disable
        return false;
    }

    /**
     * This channel is created with IMPORTANCE_NONE, so this returns true on a fresh install until
     * the user turns it on.
     */
    public static boolean areNowSafeNotificationsDisabled(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(areAndroidNotificationsDisabled(context)) return false;
            NotificationManager manager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = manager
                    .getNotificationChannel(context
                            .getString(R.string.now_safe_notification_channel_id));
            return channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
        }
        //in lower versions, return false because notification channels didn't exist to disable
        return false;
    }

    /**
     * Uses the same rule as the other checks, applied to the announcements channel.
     */
    public static boolean areAnnouncementNotificationsDisabled(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if(areAndroidNotificationsDisabled(context)) return false;
            NotificationManager manager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = manager
                    .getNotificationChannel(context
                            .getString(R.string.announcements_notification_channel_id));
            return channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
        }
        //in lower versions, return false because notification channels didn't exist to disable
        return false;
    }
}
