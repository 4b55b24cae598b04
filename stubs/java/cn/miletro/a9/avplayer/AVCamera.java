package cn.miletro.a9.avplayer;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Stand-in for the camera's decoder and renderer, which no registry serves. It decodes nothing:
 * play() sends the event 256 (playing), then, with a plain placeholder frame, 259 (video out);
 * stop() drops the frame and sends 258 (stopped). Events reach the listener on the caller's thread.
 */
public class AVCamera {

    public static class Event {
        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private static final AVCamera INSTANCE = new AVCamera();
    private EventListener listener;
    private volatile Bitmap frame;
    private boolean muted;

    public static AVCamera getInstance() {
        return INSTANCE;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void play() {
        send(256);
        Bitmap placeholder = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        placeholder.eraseColor(Color.DKGRAY);
        frame = placeholder;
        send(259);
    }

    public void stop() {
        frame = null;
        send(258);
    }

    public void mute(boolean flag) {
        muted = flag;
    }

    /** The current frame, or null while nothing plays. */
    public Bitmap getSnapshot() {
        return frame;
    }

    private void send(int type) {
        if (listener != null) {
            listener.onEvent(new Event(type));
        }
    }
}
