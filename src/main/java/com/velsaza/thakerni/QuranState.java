/*
 * Holds one static listener and forwards each JSON state string to it; setListener replaces the
 * old one, and null stops delivery.
 */
package com.velsaza.thakerni;

// بيوصّل حالة مشغّل القرآن للي مسجّل كـ Listener.
public class QuranState {
    public interface Listener { void onState(String payloadJson); }
    private static Listener listener;

    public static void setListener(Listener l) { listener = l; }

    public static void emit(String payloadJson) {
        Listener l = listener;
        if (l == null) return;
        try { l.onState(payloadJson); } catch (Exception ignored) {}
    }
}
