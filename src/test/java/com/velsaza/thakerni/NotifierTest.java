/*
 * Checks Notifier through Robolectric's shadow of the notification manager. It covers which
 * channel, texts, category and actions each notification gets. It also checks that the adhan's
 * stop action goes through a broadcast that removes only that notification, and that two reminders
 * share one ID. The last test shows how isChannelEnabled treats a muted channel and app-wide
 * disabled notifications.
 */
package com.velsaza.thakerni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotifierTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * The shadow records posted notifications by ID, so getNotification returns null once an ID is
     * cancelled.
     */
    private final ShadowNotificationManager shadow = shadowOf(nm);

    /**
     * getCharSequence returns null for an absent key, so a missing title or text fails the test
     * with a NullPointerException, not a wrong value.
     */
    private static String text(Notification n, String key) { return n.extras.getCharSequence(key).toString(); }

    @Test
    public void adhanButtonRemovesOnlyTheAdhanThroughStopAdhanReceiver() throws Exception {
        // Salawat is posted first so that the final assertion proves that stopping the adhan
        // cancels only ID_ADHAN.
        Notifier.showSalawat(app);
        Notifier.showAdhan(app, "الفجر");
        Notification n = shadow.getNotification(Notifier.ID_ADHAN);
        assertEquals(Notifier.CH_ADHAN, n.getChannelId());
        assertEquals("حان الآن وقت صلاة الفجر", text(n, Notification.EXTRA_TITLE));
        assertEquals("إيقاف الأذان", n.actions[0].title.toString());

        // Sending the action's PendingIntent broadcasts to StopAdhanReceiver; idling the main
        // looper is what delivers that broadcast.
        n.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadow.getNotification(Notifier.ID_ADHAN));
        assertNotNull(shadow.getNotification(Notifier.ID_SALAWAT));
    }

    @Test
    public void reminderIsUrgentOnTheSilentChannelElseATone() {
        // The flag chooses the channel and the wording: true gives the silent channel and the
        // "now" text, false gives the tone channel and the "shortly before" text.
        Notifier.showReminder(app, "العصر", true);
        Notification n = shadow.getNotification(Notifier.ID_REMINDER);
        assertEquals(Notifier.CH_REMINDER_SILENT, n.getChannelId());
        assertEquals("حان الآن موعد أذان العصر", text(n, Notification.EXTRA_TEXT));

        Notifier.showReminder(app, "العصر", false);
        n = shadow.getNotification(Notifier.ID_REMINDER);
        assertEquals(Notifier.CH_REMINDER_TONE, n.getChannelId());
        assertEquals("باقي شوية على أذان العصر", text(n, Notification.EXTRA_TEXT));
        // Both reminders use ID_REMINDER, so the second replaces the first and only one stays
        // posted.
        assertEquals(1, shadow.getAllNotifications().size());
        // The tone channel's sound is an android.resource URI built from the package name and the
        // raw resource's numeric ID.
        assertEquals("android.resource://com.velsaza.thakerni/" + R.raw.reminder,
            nm.getNotificationChannel(Notifier.CH_REMINDER_TONE).getSound().toString());
    }

    @Test
    public void salawatIsAReminderWithoutButtonsAndItsTapOpensTheApp() throws Exception {
        Notifier.showSalawat(app);
        Notification n = shadow.getNotification(Notifier.ID_SALAWAT);
        assertEquals(Notifier.CH_SALAWAT, n.getChannelId());
        assertEquals(Notification.CATEGORY_REMINDER, n.category);
        assertNull(n.actions);

        // The tap target is an activity PendingIntent; sending it records MainActivity as the next
        // started activity.
        n.contentIntent.send();
        assertEquals(MainActivity.class.getName(),
            shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void channelIsOffWhenMutedOrWhenNotificationsAreOff() {
        Notifier.ensureChannels(app);
        assertTrue(Notifier.isChannelEnabled(app, Notifier.CH_ADHAN));
        // A channel created with IMPORTANCE_NONE counts as off.
        nm.createNotificationChannel(new NotificationChannel("muted", "muted", NotificationManager.IMPORTANCE_NONE));
        assertFalse(Notifier.isChannelEnabled(app, "muted"));

        // Turning notifications off for the whole app makes even an enabled channel report off.
        shadow.setNotificationsEnabled(false);
        assertFalse(Notifier.isChannelEnabled(app, Notifier.CH_ADHAN));
    }
}
