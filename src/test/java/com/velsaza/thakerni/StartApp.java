/*
 * Starts the app in its host, Robolectric, which runs only under JUnit; the test command leaves it
 * out. Run it by name, with the surah to play (1 when none):
 *   mvn -B -ntp test -Dtest=StartApp -Dsurah=36
 * It types the surah into MainActivity, presses play, hands the intent that the activity started to
 * QuranPlayerService as Android would, and prints the state line and the notification's title.
 * Nothing is streamed: ShadowMediaPlayer stands in for the recitation server.
 */
package com.velsaza.thakerni;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        String surah = System.getProperty("surah", "1");
        String url = app.getString(R.string.reciter_server) + String.format("%03d", Integer.parseInt(surah)) + ".mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60_000, 0));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.surah)).setText(surah);
        activity.findViewById(R.id.play).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(QuranPlayerService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("state: " + ((TextView) activity.findViewById(R.id.state)).getText());
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE));
        }
    }
}
