/*
 * Wraps a native ICE transport loaded from the icejni library. The constructor sets up native
 * state, the native methods drive session setup and PCM sending, and two private methods pass each
 * callback to every registered listener in the order they were added.
 */
package cn.miletro.a9.libice;

import java.util.ArrayList;
import java.util.List;

public class LibIce {

    /**
     * Set only after System.loadLibrary returns, so a failed load leaves it false and a later call
     * tries again.
     */
    private static boolean sLoaded;
    private List<IceTransListener> listeners;

    private long native_data;

    static { // 否则会报UnsatisfiedLinkError
        loadLibraries();
    }

    public LibIce() {
        nativeNew();
        listeners = new ArrayList<>();
    }

    public static synchronized void loadLibraries() {
        if (sLoaded)
            return;
        System.loadLibrary("icejni");
        sLoaded = true;
    }

    /**
     * Listeners are called in the order addListener added them, and an exception from one stops
     * the rest from being called.
     */
    private void onComplete(int id, int errorCode) {
        for (IceTransListener l: listeners
                ) {
            l.onComplete(id, errorCode);
        }
    }

    private void onRxData(int id, String address, int port, byte[] data) {
        for (IceTransListener l: listeners
                ) {
            l.onRxData(id, address, port, data);
        }
    }

    public void addListener(IceTransListener l) {
        listeners.add(l);
    }

    private native void nativeNew();
    public native void nativeFinalize();
    public native int create(String stun, String turn, String user, String pass);
    public native String getSdp();
    public native int initRtpSocket(String rip, int port, int compId);
    public native int start(String rsdp, String lsdp);
    public native void destroy();
    public native void addTarget(Object target);
    public native int sendPCM(byte[] audio_data, int data_len);
    public native int sendPCM(short[] audio_data, int data_len);
}
