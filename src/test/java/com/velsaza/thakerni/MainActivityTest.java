/*
 * Drives MainActivity in Robolectric and checks the service intents it sends. The test types a
 * surah, ticks reverse, presses play and reads the JSON payload. It then hands that same intent to
 * a QuranPlayerService built in the test, so the service's state snapshot reaches the activity's
 * state line. Finally it checks that a blank field drops "start" and that pause, resume and stop
 * each send their own action.
 */
package com.velsaza.thakerni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * getNextStartedService takes the oldest recorded start and removes it, so each call uses up
     * one intent and the calls must follow the order of the clicks.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void playSendsThePayloadAndTheStateLineShowsTheService() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.surah)).setText("5");
        activity.findViewById(R.id.reverse).performClick();
        activity.findViewById(R.id.play).performClick();

        Intent play = started();
        assertEquals(QuranPlayerService.ACTION_PLAY, play.getAction());
        JSONObject o = new JSONObject(play.getStringExtra("payload"));
        assertEquals(5, o.getInt("start"));
        assertEquals("back", o.getString("order"));
        // Neither box is clicked for these two, so they depend on the layout's defaults:
        // continuous checked and by_ayah unchecked.
        assertTrue(o.getBoolean("continuous"));
        assertEquals("surah", o.getJSONObject("reciter").getString("mode"));
        assertEquals(114, o.getJSONArray("counts").length());

        // The service must build exactly this URL from the payload's server and the zero-padded
        // surah 5; an unregistered URL would fail to open and nothing would play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://server8.mp3quran.net/afs/005.mp3"),
            new ShadowMediaPlayer.MediaInfo(60_000, 0));
        Robolectric.buildService(QuranPlayerService.class, play).create().startCommand(0, 1);
        // Idling runs the player's queued prepare work and any state update posted to the main
        // looper before the state line is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The line is the snapshot's title, then " — ", then the playing word chosen in showState.
        assertEquals("المائدة — مشاري راشد العفاسي — بيشتغل دلوقتي",
            ((TextView) activity.findViewById(R.id.state)).getText().toString());

        ((EditText) activity.findViewById(R.id.surah)).setText("");
        activity.findViewById(R.id.play).performClick();
        assertFalse(new JSONObject(started().getStringExtra("payload")).has("start"));
        activity.findViewById(R.id.pause).performClick();
        assertEquals(QuranPlayerService.ACTION_PAUSE, started().getAction());
        activity.findViewById(R.id.resume).performClick();
        assertEquals(QuranPlayerService.ACTION_RESUME, started().getAction());
        activity.findViewById(R.id.stop).performClick();
        assertEquals(QuranPlayerService.ACTION_STOP, started().getAction());
    }
}
