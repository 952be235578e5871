/*
 * Posts the app's prayer-time notifications: each show* helper fixes a title, body, channel, ID
 * and category and passes them to show, which calls ensureChannels first so the channel exists on
 * Android 8+, then builds and posts the notification. Adhan, reminder and salawat each reuse one
 * fixed ID, so a new post replaces the previous one of the same kind, and cancelAdhan removes only
 * the adhan one. isChannelEnabled lets callers check whether the system will actually display a
 * channel.
 */
package com.velsaza.thakerni;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

// ============================================================================
// إشعارات واضحة في مركز الإشعارات للأذان والتنبيه قبل الصلاة والصلاة على النبي.
// ============================================================================
public class Notifier {

    public static final String CH_ADHAN = "adhan_v2";
    public static final String CH_REMINDER_SILENT = "reminder_v2";
    public static final String CH_SALAWAT = "salawat_v1";
    public static final String CH_REMINDER_TONE = "reminder_v1";
    public static final int ID_ADHAN = 7001;
    public static final int ID_REMINDER = 7002;
    public static final int ID_SALAWAT = 7003;

    // ينشئ الـ channels (آمن للاستدعاء المتكرر). ضروري في أندرويد 8+.
    public static void ensureChannels(Context c) {
        // Below API 26 there are no channels; show covers that case with high priority and default
        // vibration instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // لو الـ channel موجود أصلاً، مش بيلمس أي حاجة (إعدادات المستخدم محفوظة).
        if (nm.getNotificationChannel(CH_ADHAN) == null) {
            NotificationChannel adhan = new NotificationChannel(CH_ADHAN, "الأذان",
                NotificationManager.IMPORTANCE_HIGH); // IMPORTANCE_HIGH: بيبان على الشاشة
            adhan.setDescription("تنبيه وقت الصلاة — صوت الأذان كامل");
            // الـ channel نفسه من غير صوت
            adhan.setSound(null, null);
            adhan.enableVibration(true);
            // The pattern is delay, vibrate, pause, vibrate in milliseconds: start at once, buzz
            // 600 ms, wait 400 ms, buzz 600 ms.
            adhan.setVibrationPattern(new long[]{0, 600, 400, 600});
            // يبان حتى فوق شاشة القفل ومعاه زرار "إيقاف الأذان"
            adhan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(adhan);
        }
        if (nm.getNotificationChannel(CH_REMINDER_SILENT) == null) {
            NotificationChannel silent = new NotificationChannel(CH_REMINDER_SILENT, "تنبيه قبل الصلاة",
                NotificationManager.IMPORTANCE_HIGH); // بيبان على الشاشة
            silent.setDescription("تنبيه صوتي بالعربي قبل موعد الصلاة");
            silent.setSound(null, null);
            silent.enableVibration(true);
            nm.createNotificationChannel(silent);
        }
        if (nm.getNotificationChannel(CH_REMINDER_TONE) == null) {
            // Alarm usage plays this channel's sound on the alarm stream; the sound is the
            // packaged raw reminder resource, addressed by an android.resource URI built from the
            // package name.
            AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
            NotificationChannel tone = new NotificationChannel(CH_REMINDER_TONE, "تنبيه قبل الصلاة (نغمة)",
                NotificationManager.IMPORTANCE_DEFAULT);
            tone.setDescription("نغمة بديلة لو الجهاز مفيهوش صوت عربي");
            tone.setSound(Uri.parse("android.resource://" + c.getPackageName() + "/" + R.raw.reminder), aa);
            tone.enableVibration(true);
            nm.createNotificationChannel(tone);
        }
        if (nm.getNotificationChannel(CH_SALAWAT) == null) { // ===== channel إشعارات الصلاة على النبي
            NotificationChannel sal = new NotificationChannel(CH_SALAWAT, "صلي على محمد",
                NotificationManager.IMPORTANCE_DEFAULT);
            sal.setDescription("تذكير بالصلاة على النبي كل عشر دقايق — بدون صوت");
            sal.setSound(null, null);
            sal.enableVibration(false);
            nm.createNotificationChannel(sal);
        }
    }

    // حالة الإشعارات من منظور النظام: فعّالة أصلاً، والـ channel ما اتعطّلش يدوياً.
    public static boolean isChannelEnabled(Context c, String channelId) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return true; // ما نعرفش → نعتبرها شغالة
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !nm.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = nm.getNotificationChannel(channelId);
            if (ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
        }
        return true;
    }

    /**
     * Tapping the notification brings MainActivity forward, and CLEAR_TOP drops activities above
     * an existing instance instead of stacking a new one. Fixed request code 1 with UPDATE_CURRENT
     * means every post reuses the same PendingIntent.
     */
    private static PendingIntent openApp(Context c) {
        Intent i = new Intent(c, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(c, 1, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Broadcast sent to StopAdhanReceiver by the stop-adhan button; request code 2 keeps it apart
     * from openApp's activity intent.
     */
    private static PendingIntent stopIntent(Context c) {
        Intent i = new Intent(c, StopAdhanReceiver.class);
        i.setAction("com.velsaza.thakerni.STOP_ADHAN");
        return PendingIntent.getBroadcast(c, 2, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * channel is used only on API 26+, where sound and importance come from that channel.
     * withStopAction adds the stop-adhan button. Auto-cancel removes the notification when tapped,
     * and any exception from notify is swallowed, so a failed post goes unreported.
     */
    public static void show(Context c, String title, String body, String channel, int id,
                            boolean withStopAction, String category) {
        ensureChannels(c);
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new Notification.Builder(c, channel);
        } else {
            b = new Notification.Builder(c);
            b.setPriority(Notification.PRIORITY_HIGH);
            b.setDefaults(Notification.DEFAULT_VIBRATE);
        }
        b.setSmallIcon(R.drawable.ic_stat);
        b.setContentTitle(title);
        b.setContentText(body);
        b.setAutoCancel(true);
        b.setContentIntent(openApp(c));
        b.setCategory(category);
        b.setVisibility(Notification.VISIBILITY_PUBLIC);
        b.setWhen(System.currentTimeMillis());
        b.setShowWhen(true);

        if (withStopAction) {
            Notification.Action.Builder ab = new Notification.Action.Builder(
                Icon.createWithResource(c, R.drawable.ic_stat),
                "إيقاف الأذان", stopIntent(c));
            b.addAction(ab.build());
        }
        try { nm.notify(id, b.build()); } catch (Exception ignored) {}
    }

    public static void showAdhan(Context c, String prayerName) {
        show(c,
            "حان الآن وقت صلاة " + prayerName,
            "الأذان شغّال — اضغط «إيقاف الأذان» لو عايز تسكته",
            CH_ADHAN, ID_ADHAN, true, Notification.CATEGORY_ALARM);
    }

    /**
     * urgent picks the silent high-importance channel with the text saying the adhan time has
     * come; otherwise the tone channel plays the packaged reminder sound with the text saying a
     * little time is left. Both share ID_REMINDER, so an urgent post replaces an earlier reminder.
     */
    public static void showReminder(Context c, String prayerName, boolean urgent) {
        show(c,
            "تنبيه قبل صلاة " + prayerName,
            urgent ? "حان الآن موعد أذان " + prayerName : "باقي شوية على أذان " + prayerName,
            urgent ? CH_REMINDER_SILENT : CH_REMINDER_TONE,
            ID_REMINDER, false, Notification.CATEGORY_ALARM);
    }

    // ===== إشعار الصلاة على النبي: بدون صوت، بدون زرار إيقاف
    public static void showSalawat(Context c) {
        // Unlike the prayer notifications, this one is categorised as a reminder rather than an
        // alarm.
        show(c,
            "صلي علي محمد",
            "تذكير بالصلاة على النبي ﷺ",
            CH_SALAWAT, ID_SALAWAT, false, Notification.CATEGORY_REMINDER);
    }

    // إلغاء إشعار الأذان
    public static void cancelAdhan(Context c) {
        // Calling it when no adhan notification is shown has no effect, and any error is
        // swallowed.
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(ID_ADHAN);
        } catch (Exception ignored) {}
    }
}
