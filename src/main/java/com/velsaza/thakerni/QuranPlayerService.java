/*
 * Plays a list of surahs, either one file per surah or one file per ayah, by building a URL for
 * the current position and streaming it through a fresh MediaPlayer. ACTION_PLAY parses a JSON
 * payload into reciter fields, name and ayah-count arrays and a sequence of surah numbers. Then
 * playSurah and playCurrent start the first track, and completion or an error advances through
 * nextTrack until the sequence runs out and stopPlayback ends the service. Every step shares the
 * playback fields, and each state change rebuilds the notification and pushes a JSON snapshot
 * through QuranState.
 */
package com.velsaza.thakerni;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import org.json.JSONArray;
import org.json.JSONObject;

// خدمة foreground لتشغيل القرآن في الخلفية مع طلب تركيز الصوت أثناء التشغيل.
// الـ UI يكلمها بالـ intents ويسمع للحالة عبر QuranState. الإيقاف المؤقت لا يلغي جلسة الوسائط،
// عشان الإشعار يفضل موجود ويوصل لزر التشغيل.
public class QuranPlayerService extends Service
        implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
                   AudioManager.OnAudioFocusChangeListener {

    public static final String ACTION_PLAY = "com.velsaza.thakerni.QURAN_PLAY";
    public static final String ACTION_PAUSE = "com.velsaza.thakerni.QURAN_PAUSE";
    public static final String ACTION_RESUME = "com.velsaza.thakerni.QURAN_RESUME";
    public static final String ACTION_STOP = "com.velsaza.thakerni.QURAN_STOP";

    private static final String CH = "quran_playback";
    private static final int NOTIF_ID = 7100;

    private MediaPlayer player;
    private boolean prepared = false; // player خلص الـ prepare ويقدر يشتغل
    private AudioManager audioManager;
    /**
     * Held as Object and cast to AudioFocusRequest only on API 26+; requestFocus overwrites it
     * with each new request, and abandonFocus releases the latest one.
     */
    private Object focusRequest;
    private MediaSession session;

    // حالة التشغيل
    private String src = "mp3q";
    private String server = "";
    private String editionId = "";
    private String reciterName = "";
    private String mode = "surah";
    /**
     * names and counts are indexed by surah number minus one; counts supplies the ayah totals used
     * for global ayah numbers and for stepping through ayah mode.
     */
    private String[] names = new String[0];
    private int[] counts = new int[0];
    private int[] sequence = new int[0]; // تسلسل السور للتشغيل المتصل
    /**
     * seqIdx points into sequence, ayahIdx is the 0-based ayah within curSurah, and curSurah is
     * the 1-based surah now loaded (0 before anything plays).
     */
    private int seqIdx = 0;
    private int ayahIdx = 0;
    private int curSurah = 0;

    private boolean manualPause = false; // إيقاف من زر الإشعار/التطبيق، مش بسبب فقدان الـ focus
    private boolean focusPaused = false; // وقفنا مؤقتاً بسبب فقدان الـ focus، فنرجع نشغّل لما يرجع

    // ===== دورة الحياة =====

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The first notification is built before any player or surah exists, so it shows the
        // fallback title, the paused text and a play button.
        createChannel();
        // لازم نطلع في الـ foreground فوراً (متطلب أندرويد 8+).
        startForeground(NOTIF_ID, buildNotification());
        // جلسة وسائط عشان الإشعار يظهر بأزرار تحكم.
        session = new MediaSession(this, "salat-quran");
        // The session is created after startForeground, so the first notification carries no
        // session token; the next updateNotification attaches it.
        session.setActive(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and unrecognised actions also change nothing.
        if (intent == null) return START_NOT_STICKY;
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            startFromJson(intent.getStringExtra("payload"));
        } else if (ACTION_PAUSE.equals(action)) {
            // true marks this as a user pause, so a later focus regain will not restart playback
            // on its own.
            pause(true);
        } else if (ACTION_RESUME.equals(action)) {
            resume();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        }
        // لو النظام قفل الخدمة، ما بيرجّعهاش تلقائياً.
        return START_NOT_STICKY;
    }

    // ===== بدء التشغيل =====

    private void startFromJson(String payload) {
        // Any parse failure, including a missing payload, lands in the catch and stops the
        // service. A missing reciter, names or counts keeps the values from the previous payload.
        try {
            JSONObject o = new JSONObject(payload);
            JSONObject r = o.optJSONObject("reciter");
            if (r != null) {
                src = r.optString("src", "mp3q");
                server = r.optString("server", "");
                editionId = r.optString("id", "");
                reciterName = r.optString("name", "");
                mode = r.optString("mode", "surah");
            }
            JSONArray n = o.optJSONArray("names");
            if (n != null) {
                names = new String[n.length()];
                for (int i = 0; i < n.length(); i++) names[i] = n.getString(i);
            }
            JSONArray c = o.optJSONArray("counts");
            if (c != null) {
                counts = new int[c.length()];
                for (int i = 0; i < c.length(); i++) counts[i] = c.getInt(i);
            }
            int start = o.optInt("start", 1);
            String order = o.optString("order", "mushaf");
            boolean continuous = o.optBoolean("continuous", true);

            // start is clamped to 1..114, so 0 becomes 1 and 200 becomes 114. Continuous mushaf
            // order runs from s to 114 (s = 112 gives 112, 113, 114). Back order runs down to 2 (s
            // = 5 gives 5, 4, 3, 2), and s = 1 gives just [1]. Non-continuous plays s alone.
            int s = Math.max(1, Math.min(114, start));
            if (continuous) {
                if ("back".equals(order)) {
                    // ترتيب عكسي: s, s-1, …, 2
                    int tail = (s >= 2) ? (s - 2) : 0;
                    sequence = new int[1 + tail];
                    for (int i = 0; i < sequence.length; i++) sequence[i] = s - i;
                    if (s < 2) sequence[0] = 1; // لو البداية أصلاً 1 فالقائمة = [1]
                } else {
                    sequence = new int[115 - s];
                    for (int i = 0; i < sequence.length; i++) sequence[i] = s + i;
                }
            } else {
                sequence = new int[]{s};
            }
            // Resetting the indices and both pause flags makes a new PLAY start fresh, even if the
            // previous session was paused by the user or by focus loss.
            seqIdx = 0;
            ayahIdx = 0;
            manualPause = false;
            focusPaused = false;
            playSurah();
        } catch (Exception e) {
            stopPlayback();
        }
    }

    // ===== بناء الروابط =====

    // مجموع آيات السور اللي قبل origSurahNum
    private int ayahOffset(int origSurahNum) {
        // Stops early if counts is shorter. For example, counts starting 7, 286 gives 293 for
        // surah 3, so its first ayah is global number 294.
        int off = 0;
        for (int k = 0; k < origSurahNum - 1 && k < counts.length; k++) off += counts[k];
        return off;
    }

    private String surahUrl(int origSurahNum) {
        // The server URL is used only for src "mp3q" with a non-empty server, with the surah
        // number zero-padded to three digits (5 gives "005.mp3"). Every other case falls back to
        // the per-surah path keyed by editionId.
        if ("mp3q".equals(src) && server.length() > 0) {
            return server + String.format("%03d", origSurahNum) + ".mp3";
        }
        return "https://cdn.islamic.network/quran/audio-surah/128/" + editionId + "/" + origSurahNum + ".mp3";
    }

    private String ayahUrl(int globalAyahNum) {
        return "https://cdn.islamic.network/quran/audio/128/" + editionId + "/" + globalAyahNum + ".mp3";
    }

    private String currentUrl() {
        // Ayah mode addresses files by global ayah number: the offset of curSurah plus the 1-based
        // ayah index.
        if ("ayah".equals(mode)) return ayahUrl(ayahOffset(curSurah) + (ayahIdx + 1));
        return surahUrl(curSurah);
    }

    // ===== التشغيل =====

    private void playSurah() {
        // Running past the end of sequence ends the service; otherwise the surah restarts from its
        // first ayah.
        if (seqIdx >= sequence.length) { stopPlayback(); return; }
        curSurah = sequence[seqIdx];
        ayahIdx = 0;
        playCurrent();
    }

    private void playCurrent() {
        try {
            // Releasing first keeps a single MediaPlayer alive. Listeners are attached before
            // prepareAsync so that preparation and errors reach this service.
            releasePlayer();
            player = new MediaPlayer();
            prepared = false;
            // يبقى شغال بالشاشة مقفولة وعلى الخلفية.
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            // USAGE_MEDIA + CONTENT_TYPE_MUSIC عشان يشتغل على صوت الوسائط، مش صوت النظام.
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            player.setDataSource(currentUrl());
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override public void onPrepared(MediaPlayer mp) {
                    // نستنى الـ prepared؛ بعديها بنحاول ناخد الـ audio focus ونشغّل.
                    prepared = true;
                    startAfterPrepared();
                }
            });
            player.prepareAsync();
            // These run before preparation finishes, so the notification and the snapshot show the
            // new title in the paused state; startAfterPrepared reports again once playback
            // starts.
            updateNotification();
            emit();
        } catch (Exception e) {
            // A synchronous failure, such as a bad data source, skips straight to the next ayah or
            // surah.
            nextTrack(); // لو المصدر فشل → نروح للي بعده
        }
    }

    private void startAfterPrepared() {
        // Focus is requested only once the track is ready; a refusal ends the whole service rather
        // than leaving a prepared player silent.
        if (!requestFocus()) { stopPlayback(); return; } // ما خدناش focus → بلاش نشغّل
        try {
            player.start();
            manualPause = false;
            updateNotification();
            emit();
        } catch (Exception e) {
            stopPlayback();
        }
    }

    private void pause(boolean manual) {
        // Pausing when nothing is playing still refreshes the notification and the snapshot;
        // pause(false) leaves manualPause unchanged.
        if (player != null && player.isPlaying()) {
            try { player.pause(); } catch (Exception ignored) {}
        }
        if (manual) manualPause = true;
        updateNotification();
        emit();
    }

    private void resume() {
        if (player == null) { playCurrent(); return; } // مفيش مشغّل → ابدأ التشغيل دلوقتي
        if (!prepared) return; // لسه بيتحضّر: startAfterPrepared هيشغّله أول ما يجهز
        // If focus is refused, the player stays paused and nothing is reported.
        if (!requestFocus()) return;
        try {
            player.start();
            manualPause = false;
            focusPaused = false;
            updateNotification();
            emit();
        } catch (Exception ignored) {}
    }

    private void stopPlayback() {
        releasePlayer();
        abandonFocus();
        // stopForeground(true) also removes the notification. stopSelf then leads to onDestroy,
        // whose releasePlayer and abandonFocus find no player left to release.
        stopForeground(true);
        emitStopped();
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
    }

    private void nextTrack() {
        // In ayah mode the next ayah of the same surah plays while one remains. With
        // counts[curSurah-1] = 7, ayahIdx 0 to 5 advance, and ayahIdx 6 moves on to the next
        // surah. Math.max keeps the index at 0 when curSurah is 0.
        if ("ayah".equals(mode) && ayahIdx + 1 < counts[Math.max(0, curSurah - 1)]) {
            ayahIdx++;
            playCurrent();
            return;
        }
        seqIdx++;
        if (seqIdx < sequence.length) playSurah(); else stopPlayback();
    }

    @Override
    public void onCompletion(MediaPlayer mp) { nextTrack(); }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true keeps MediaPlayer from also calling onCompletion, which would advance a
        // second time.
        nextTrack();
        return true; // الخطأ اتعالج هنا
    }

    // ===== الـ audio focus: يوقف بالمكالمة، يوطّي الصوت للإشعارات =====

    private boolean requestFocus() {
        // Without an AudioManager, playback goes ahead as if focus were granted.
        if (audioManager == null) return true;
        boolean granted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes aa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            // setWillPauseWhenDucked(true) stops the system from ducking on its own; it sends
            // CAN_DUCK to onAudioFocusChange, which lowers the volume itself.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(aa)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(this)
                    .build();
            granted = audioManager.requestAudioFocus((AudioFocusRequest) focusRequest)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } else {
            granted = audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        return granted;
    }

    private void abandonFocus() {
        if (audioManager == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest instanceof AudioFocusRequest) {
                audioManager.abandonAudioFocusRequest((AudioFocusRequest) focusRequest);
            } else {
                audioManager.abandonAudioFocus(this);
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:     // مكالمة
                focusPaused = true;
                pause(false);                                // إيقاف مؤقت، نحتفظ بالمشغّل عشان نكمل من نفس المكان
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // Restores full volume after a duck, and resumes only when the pause came from
                // focus loss and not from the user.
                if (player != null) { try { player.setVolume(1f, 1f); } catch (Exception ignored) {} }
                if (focusPaused && !manualPause) { focusPaused = false; resume(); }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:               // تطبيق تاني خد الصوت
                // A permanent loss is also treated as resumable: focusPaused lets a later gain
                // restart playback.
                focusPaused = true;
                pause(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducking lowers both channels to 20% and keeps playing; the next GAIN restores
                // 100%.
                if (player != null) { try { player.setVolume(0.2f, 0.2f); } catch (Exception ignored) {} }
                break;
        }
    }

    // ===== الإشعار & الـ UI bridge =====

    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return; // الـ channels موجودة من أندرويد 8
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null && nm.getNotificationChannel(CH) == null) {
            NotificationChannel ch = new NotificationChannel(CH, "تشغيل القرآن", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("بيبان وانت بتسمع التلاوة، وفيه زرار إيقاف وتشغيل");
            ch.setSound(null, null);
            ch.enableVibration(false);
            nm.createNotificationChannel(ch);
        }
    }

    /**
     * Each button gets its own request code and action, so the pause, resume and stop
     * PendingIntents stay distinct and send the matching intent back to onStartCommand.
     */
    private PendingIntent action(String action, int reqCode) {
        Intent i = new Intent(this, QuranPlayerService.class);
        i.setAction(action);
        return PendingIntent.getService(this, reqCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private String titleText() {
        // Falls back to a fixed label when curSurah lies outside names, e.g. 0 before the first
        // track or when no names were sent; the reciter is appended only if known.
        String surahName = (curSurah >= 1 && curSurah <= names.length) ? names[curSurah - 1] : "التلاوة";
        return reciterName.length() > 0 ? (surahName + " — " + reciterName) : surahName;
    }

    private Notification buildNotification() {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent openPi = PendingIntent.getActivity(this, 1, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // isPlaying decides the text, the ongoing flag and which action the toggle sends: PAUSE
        // while playing, RESUME otherwise.
        boolean isPlaying = player != null && player.isPlaying();

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b = new Notification.Builder(this, CH);
        else b = new Notification.Builder(this);

        b.setSmallIcon(R.drawable.ic_stat);
        b.setContentTitle(titleText());
        b.setContentText(isPlaying ? "بيشتغل دلوقتي" : "متوقف مؤقتًا");
        b.setContentIntent(openPi);
        b.setOngoing(isPlaying);     // ثابت وانت شغال، يتمسح لما توقف
        b.setOnlyAlertOnce(true);    // التحديثات ما بترنش

        // زرار تشغيل/إيقاف
        Icon toggleIcon = Icon.createWithResource(this, R.drawable.ic_stat);
        String toggleLabel = isPlaying ? "إيقاف مؤقت" : "تشغيل";
        String toggleAction = isPlaying ? ACTION_PAUSE : ACTION_RESUME;
        Notification.Action playPause = new Notification.Action.Builder(toggleIcon, toggleLabel,
                action(toggleAction, isPlaying ? 11 : 12)).build();
        b.addAction(playPause);

        // زرار إنهاء (يقفل الخدمة)
        Icon stopIcon = Icon.createWithResource(this, R.drawable.ic_stat);
        Notification.Action stop = new Notification.Action.Builder(stopIcon, "إنهاء", action(ACTION_STOP, 13)).build();
        b.addAction(stop);

        // MediaStyle مربوط بالـ session
        Notification.MediaStyle style = new Notification.MediaStyle();
        if (session != null) style.setMediaSession(session.getSessionToken());
        // Indices follow the order of addAction, play/pause first and stop second, so reordering
        // the buttons changes the compact view.
        style.setShowActionsInCompactView(0, 1); // ظهور زر التشغيل/الإيقاف والإنهاء في الوضع المصغّر
        b.setStyle(style);

        return b.build();
    }

    private void updateNotification() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIF_ID, buildNotification());
        } catch (Exception ignored) {}
    }

    private void emit() {
        try {
            JSONObject o = new JSONObject();
            o.put("playing", player != null && player.isPlaying());
            // paused is true whenever a player exists but is not playing, which includes the time
            // it is still preparing; ayah is reported 1-based.
            o.put("paused", player != null && !player.isPlaying());
            o.put("title", titleText());
            o.put("surah", curSurah);
            o.put("ayah", ayahIdx + 1);
            o.put("manual", manualPause);
            QuranState.emit(o.toString());
        } catch (Exception ignored) {}
    }

    /**
     * The stopped snapshot carries only playing, stopped and title, so listeners get no surah or
     * ayah in it.
     */
    private void emitStopped() {
        try {
            JSONObject o = new JSONObject();
            o.put("playing", false);
            o.put("stopped", true);
            o.put("title", titleText());
            QuranState.emit(o.toString());
        } catch (Exception ignored) {}
    }

    @Override
    public void onDestroy() {
        // Repeats stopPlayback's first steps, so a destroy that did not go through stopPlayback
        // still frees the player and the focus.
        releasePlayer();
        abandonFocus();
        if (session != null) { try { session.release(); } catch (Exception ignored) {} session = null; }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
