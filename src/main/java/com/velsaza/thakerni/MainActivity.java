/*
 * The app's screen: a surah number and three options build the JSON payload that
 * QuranPlayerService.startFromJson reads, and the four buttons send the service its intents. The
 * state line shows the last QuranState snapshot.
 */
package com.velsaza.thakerni;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

// الشاشة الرئيسية: بتبعت للخدمة بالـ intents وبتعرض حالتها من QuranState.
public class MainActivity extends Activity {

    /**
     * Holds the surah number typed by the user; a blank value leaves "start" out of the payload.
     */
    private EditText surah;
    private CheckBox continuous, reverse, byAyah;
    private TextView state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Notifier.ensureChannels(this);
        surah = findViewById(R.id.surah);
        continuous = findViewById(R.id.continuous);
        reverse = findViewById(R.id.reverse);
        byAyah = findViewById(R.id.by_ayah);
        state = findViewById(R.id.state);
        findViewById(R.id.play).setOnClickListener(v -> play());
        findViewById(R.id.pause).setOnClickListener(v -> send(QuranPlayerService.ACTION_PAUSE, null));
        findViewById(R.id.resume).setOnClickListener(v -> send(QuranPlayerService.ACTION_RESUME, null));
        findViewById(R.id.stop).setOnClickListener(v -> send(QuranPlayerService.ACTION_STOP, null));
        // The listener may be called off the main thread, so runOnUiThread posts each snapshot to
        // the main thread before showState touches the TextView.
        QuranState.setListener(json -> runOnUiThread(() -> showState(json)));
    }

    @Override
    protected void onDestroy() {
        // Clears the listener held by QuranState so later snapshots no longer reach this destroyed
        // activity's views.
        QuranState.setListener(null);
        super.onDestroy();
    }

    private void play() {
        try {
            // Ticking byAyah sets mode "ayah"; otherwise it is "surah".
            JSONObject reciter = new JSONObject()
                .put("src", getString(R.string.reciter_src))
                .put("server", getString(R.string.reciter_server))
                .put("id", getString(R.string.reciter_id))
                .put("name", getString(R.string.reciter_name))
                .put("mode", byAyah.isChecked() ? "ayah" : "surah");
            // Ticking reverse sends order "back"; otherwise it is "mushaf". The names and counts
            // arrays come from resources.
            JSONObject o = new JSONObject()
                .put("reciter", reciter)
                .put("names", new JSONArray(getResources().getStringArray(R.array.surah_names)))
                .put("counts", new JSONArray(getResources().getIntArray(R.array.surah_counts)))
                .put("order", reverse.isChecked() ? "back" : "mushaf")
                .put("continuous", continuous.isChecked());
            // فاضي → من غير "start"، والخدمة تبدأ من الفاتحة
            String s = surah.getText().toString().trim();
            // parseInt throws on text such as "3a"; the catch below swallows it, so no intent is
            // sent. For "36", start is 36.
            if (s.length() > 0) o.put("start", Integer.parseInt(s));
            send(QuranPlayerService.ACTION_PLAY, o.toString());
        } catch (Exception ignored) {}
    }

    private void send(String action, String payload) {
        Intent i = new Intent(this, QuranPlayerService.class).setAction(action);
        // Pause, resume and stop pass null, so their intents carry no "payload" extra.
        if (payload != null) i.putExtra("payload", payload);
        startService(i);
    }

    // العنوان + بيشتغل / متوقف مؤقتًا / انتهى
    private void showState(String json) {
        try {
            // Malformed JSON throws here and the catch leaves the state line unchanged.
            JSONObject o = new JSONObject(json);
            // "stopped" is checked first, so {"playing":true,"stopped":true} shows "انتهى
            // التشغيل". Missing keys read as false and give the paused text.
            String word = o.optBoolean("stopped") ? "انتهى التشغيل"
                : o.optBoolean("playing") ? "بيشتغل دلوقتي" : "متوقف مؤقتًا";
            state.setText(o.optString("title") + " — " + word);
        } catch (Exception ignored) {}
    }
}
