/*
 * Runs QuranPlayerService under Robolectric, with ShadowMediaPlayer media keyed by URL and a
 * QuranState listener that collects every snapshot as JSON. Helpers build a payload shaped like
 * MainActivity's, deliver intents to one service controller and advance the main looper's clock so
 * tracks reach their end. The tests cover track order, continuity and the clamped start, per-ayah
 * streaming, and the URL form for each source. They also cover skipping broken media, pause,
 * resume and stop by intent, and audio-focus handling. played() clears the controller and the
 * snapshot list, so each call exercises a new service.
 */
package com.velsaza.thakerni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

// The recitation servers are ShadowMediaPlayer's media: a URL that no test registers fails to open.
@RunWith(RobolectricTestRunner.class)
public class QuranPlayerServiceTest {
    private static final String SERVER = "https://server8.mp3quran.net/afs/";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Snapshots are kept in arrival order; last() reads the newest and throws if none has arrived.
     */
    private final List<JSONObject> states = new ArrayList<>();
    /**
     * Every MediaPlayer the service creates, in creation order; the focus test takes the newest
     * one as the current player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Null until the first send; later sends reuse it so every intent reaches the same service
     * instance.
     */
    private ServiceController<QuranPlayerService> service;

    @Before
    public void listen() {
        // Runs before each test and replaces any listener left by an earlier test or activity.
        QuranState.setListener(json -> states.add(parse(json)));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(player);
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device does
        });
    }

    private static JSONObject parse(String json) {
        // A snapshot that isn't valid JSON becomes an AssertionError raised inside the listener,
        // so the test fails there.
        try { return new JSONObject(json); } catch (Exception e) { throw new AssertionError(e); }
    }

    /**
     * The server and reciter ID are fixed; src picks the URL form: "mp3q" gives SERVER plus a
     * three-digit surah, and any other value gives the edition path.
     */
    private String payload(int start, String order, boolean continuous, String src, String mode) throws Exception {
        Resources r = app.getResources();
        return new JSONObject()
            .put("reciter", new JSONObject().put("src", src).put("server", SERVER)
                .put("id", "ar.alafasy").put("name", "العفاسي").put("mode", mode))
            .put("names", new JSONArray(r.getStringArray(R.array.surah_names)))
            .put("counts", new JSONArray(r.getIntArray(R.array.surah_counts)))
            .put("start", start).put("order", order).put("continuous", continuous).toString();
    }

    private static MediaInfo media(String url, int ms) {
        // Duration in milliseconds and no preparation delay; the MediaInfo is returned so callers
        // can add an error or a delay.
        MediaInfo info = new MediaInfo(ms, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        return info;
    }

    private void send(String action, String payload) {
        Intent i = new Intent(app, QuranPlayerService.class).setAction(action).putExtra("payload", payload);
        // The first intent also creates the service; startCommand then delivers each intent, the
        // first included, with flags 0 and start ID 1.
        if (service == null) service = Robolectric.buildService(QuranPlayerService.class, i).create();
        service.withIntent(i).startCommand(0, 1);
    }

    /**
     * idleFor moves the looper clock forward and runs whatever falls due, such as a track
     * completing after its duration.
     */
    private static void idle(int ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private JSONObject last() { return states.get(states.size() - 1); }

    private Notification notification() {
        List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Exactly one notification is expected, so the service must update a single notification
        // instead of stacking new ones.
        assertEquals(1, all.size());
        return all.get(0);
    }

    /**
     * Stopped means all three hold: the newest snapshot says stopped, the service called stopSelf,
     * and no notification remains.
     */
    private void assertStopped() {
        assertTrue(last().optBoolean("stopped"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    // Registers each URL for 10 ms, plays the payload to its end in a new service and lists "surah:ayah" of each start.
    private List<String> played(String payload, String... urls) {
        service = null;
        states.clear();
        for (String url : urls) media(url, 10);
        send(QuranPlayerService.ACTION_PLAY, payload);
        // Ten seconds is far more than needed; even all 114 surahs at 10 ms each end within 1140
        // ms.
        idle(10_000);
        assertStopped();
        List<String> out = new ArrayList<>();
        // Only playing snapshots count, so paused, preparing and stopped states are left out; a
        // track started twice would appear twice.
        for (JSONObject s : states) if (s.optBoolean("playing")) out.add(s.optInt("surah") + ":" + s.optInt("ayah"));
        return out;
    }

    private static String[] allSurahs() {
        String[] urls = new String[114];
        // %03d zero-pads the surah, for example 5 gives "005.mp3" and 114 gives "114.mp3".
        for (int i = 0; i < 114; i++) urls[i] = SERVER + String.format("%03d", i + 1) + ".mp3";
        return urls;
    }

    @Test
    public void playsOnInMushafOrderAndStopsAfterTheLastSurah() throws Exception {
        // Each surah lasts 1000 ms, so each idle(1000) below finishes exactly one track.
        media("https://server8.mp3quran.net/afs/113.mp3", 1000);
        media("https://server8.mp3quran.net/afs/114.mp3", 1000);
        send(QuranPlayerService.ACTION_PLAY, payload(113, "mushaf", true, "mp3q", "surah"));

        assertTrue(last().getBoolean("playing"));
        assertEquals(113, last().getInt("surah"));
        Notification n = notification();
        assertEquals("الفلق — العفاسي", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("إيقاف مؤقت", n.actions[0].title.toString());
        assertEquals("إنهاء", n.actions[1].title.toString());

        idle(1000);
        assertTrue(last().getBoolean("playing"));
        assertEquals(114, last().getInt("surah"));
        assertEquals("الناس — العفاسي", notification().extras.getString(Notification.EXTRA_TITLE));

        // In mushaf order nothing follows 114, so finishing it ends the session.
        idle(1000);
        assertStopped();
        assertFalse(last().getBoolean("playing"));
    }

    @Test
    public void sequenceFollowsOrderContinuityAndClampedStart() throws Exception {
        // Backward and continuous from 4 plays 4, 3, 2; a single surah plays only the start; 0
        // becomes 1; 200 becomes 114, which continuous mushaf order can't go past.
        assertEquals(Arrays.asList("4:1", "3:1", "2:1"), played(payload(4, "back", true, "mp3q", "surah"), allSurahs()));
        assertEquals(Arrays.asList("5:1"), played(payload(5, "mushaf", false, "mp3q", "surah"), allSurahs()));
        assertEquals(Arrays.asList("1:1"), played(payload(0, "mushaf", false, "mp3q", "surah"), allSurahs()));
        assertEquals(Arrays.asList("114:1"), played(payload(200, "mushaf", true, "mp3q", "surah"), allSurahs()));
    }

    @Test
    public void otherSourcesUseTheEditionPath() throws Exception {
        // With a non-"mp3q" source the URL is the edition path: bitrate 128, the reciter ID, then
        // the unpadded surah number.
        assertEquals(Arrays.asList("114:1"), played(payload(114, "mushaf", true, "other", "surah"),
            "https://cdn.islamic.network/quran/audio-surah/128/ar.alafasy/114.mp3"));
    }

    @Test
    public void ayahModeStreamsByGlobalAyahNumberAcrossTheSurahEnd() throws Exception {
        String[] urls = new String[11]; // 113 starts at ayah 6226 of 6236
        // Global numbering runs straight across the surah boundary: 6226 to 6230 are 113:1 to
        // 113:5, and 6231 to 6236 are 114:1 to 114:6.
        for (int i = 0; i < urls.length; i++) urls[i] = "https://cdn.islamic.network/quran/audio/128/ar.alafasy/" + (6226 + i) + ".mp3";
        assertEquals(Arrays.asList("113:1", "113:2", "113:3", "113:4", "113:5",
                "114:1", "114:2", "114:3", "114:4", "114:5", "114:6"),
            played(payload(113, "mushaf", true, "mp3q", "ayah"), urls));
    }

    @Test
    public void aPayloadThatIsNotJsonStopsTheService() {
        // An unparseable payload produces exactly one snapshot, the stopped one, and no playing
        // state.
        send(QuranPlayerService.ACTION_PLAY, "not json");
        assertEquals(1, states.size());
        assertStopped();
    }

    @Test
    public void aFailingSourceMovesOnToTheNextTrack() throws Exception {
        // 112 breaks while playing; 113 can't be opened at all; 114 plays, once.
        media("https://server8.mp3quran.net/afs/112.mp3", 10).scheduleErrorAtOffset(5, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // 112 counts once even though it errors at 5 ms; 113 has no registered media, so it never
        // reaches playing and 114 follows.
        assertEquals(Arrays.asList("112:1", "114:1"), played(payload(112, "mushaf", true, "mp3q", "surah"),
            "https://server8.mp3quran.net/afs/114.mp3"));
    }

    @Test
    public void pauseResumeAndStopByIntent() throws Exception {
        media("https://server8.mp3quran.net/afs/001.mp3", 60_000);
        send(QuranPlayerService.ACTION_PLAY, payload(1, "mushaf", false, "mp3q", "surah"));

        // A user pause is marked manual, and the notification's first action switches from pause
        // to play.
        send(QuranPlayerService.ACTION_PAUSE, null);
        assertTrue(last().getBoolean("paused"));
        assertTrue(last().getBoolean("manual"));
        assertEquals("تشغيل", notification().actions[0].title.toString());

        send(QuranPlayerService.ACTION_RESUME, null);
        assertTrue(last().getBoolean("playing"));
        assertEquals("إيقاف مؤقت", notification().actions[0].title.toString());

        send(QuranPlayerService.ACTION_STOP, null);
        assertStopped();
    }

    @Test
    public void resumeWhileTheTrackPreparesKeepsIt() throws Exception {
        // The 500 ms preparation delay means RESUME arrives before the track is ready.
        media("https://server8.mp3quran.net/afs/001.mp3", 60_000).setPreparationDelay(500);
        send(QuranPlayerService.ACTION_PLAY, payload(1, "mushaf", false, "mp3q", "surah"));
        send(QuranPlayerService.ACTION_RESUME, null);
        idle(500);
        // After preparation the same surah 1 is playing, so an early RESUME neither drops nor
        // replaces the pending track.
        assertTrue(last().getBoolean("playing"));
        assertEquals(1, last().getInt("surah"));
    }

    @Test
    public void audioFocusPausesDucksAndResumesButNotAfterAUserPause() throws Exception {
        media("https://server8.mp3quran.net/afs/001.mp3", 60_000);
        send(QuranPlayerService.ACTION_PLAY, payload(1, "mushaf", false, "mp3q", "surah"));
        // The service's listener is taken from the last focus request it made when playback
        // started.
        AudioManager.OnAudioFocusChangeListener focus =
            shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        MediaPlayer player = players.get(players.size() - 1);

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isPlaying());

        // A duckable loss lowers the volume to 0.2 without pausing, and GAIN restores 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.2f, shadowOf(player).getLeftVolume(), 0f);
        assertTrue(player.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);

        // After a manual pause, a transient loss followed by GAIN must not restart playback.
        send(QuranPlayerService.ACTION_PAUSE, null);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(player.isPlaying());
        assertTrue(last().getBoolean("paused"));
    }
}
