/*
 * Exposes to JavaScript, under the name RND2d, a set of ICE transports kept per integer id, along
 * with one microphone capture loop and control of the shared camera player. A session runs init or
 * create, then getSdp, then start or startBase64 with the remote description. create also sets
 * serverAddr, and from then on getSdp stops filtering candidates for every id. initAudio must run
 * before startAudio, which reads the recorder on a new thread and sends PCM to the instance under
 * the id until stopAudio clears the flag. Player calls ignore the id.
 */
package com.github.evnevan.d2d;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;
import android.util.SparseArray;

import cn.miletro.a9.libice.LibIce;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.github.evnevan.d2d.listener.D2dTransListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RND2dModule extends ReactContextBaseJavaModule {

    /**
     * Event names exported to JavaScript through getConstants as D2D_ON_COMPLETE and D2D_ON_DATA.
     */
    public static final String RND2D_ON_COMPLETE = "d2dOnComplete";
    public static final String RND2D_ON_DATA = "d2dOnData";
    private final ReactApplicationContext reactContext;
    private static final String SDP_CANDIDATE_PREFIX = "a=candidate:";
    private static final String SDP_NEWLINE = "\n";
    private RND2dPlayerManager rnd2dPlayerManager;

    // to do 一个Android程序应该只有一个LibIce对象
    private SparseArray<LibIce> libIces = new SparseArray<>();
    /**
     * Set only by create and never cleared here, so after any create, getSdp returns the raw
     * description for all ids.
     */
    private String serverAddr;

    private AudioRecord recorder;

    /**
     * Written on the calling thread and read in the capture loop; volatile makes a cleared flag
     * visible to the loop so it ends.
     */
    private volatile boolean isRecording;

    private int sampleRateInHz;

    private int channelConfig;

    private int audioFormat;

    private int bufferSize;


    public RND2dModule(ReactApplicationContext reactContext,
                       RND2dPlayerManager rnd2dPlayerManager) {
        super(reactContext);
        this.reactContext = reactContext;
        this.rnd2dPlayerManager = rnd2dPlayerManager;
    }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        constants.put("D2D_ON_COMPLETE", RND2D_ON_COMPLETE);
        constants.put("D2D_ON_DATA", RND2D_ON_DATA);
        return constants;
    }

    /**
     * Registers a fresh instance and its event listener without calling native create, so
     * serverAddr keeps its value.
     */
    @ReactMethod
    public void init(Integer id, Promise promise) {
        // putIce replaces any instance already stored under this id, which is then finalized.
        LibIce libIce = new LibIce();
        putIce(id, libIce);
        // 添加监听器
        libIce.addListener(new D2dTransListener(reactContext, id));
        promise.resolve(null);
    }

    @ReactMethod
    public void create(Integer id, String stun, String user, String pass, Promise promise) {
        LibIce libIce = new LibIce();
        putIce(id, libIce);
        libIce.addListener(new D2dTransListener(reactContext, id));
        serverAddr = stun;
        // The stun address is passed as both the STUN and the TURN argument, and the native result
        // is resolved as is, even when it is nonzero.
        int result = libIce.create(stun, stun, user, pass);
        promise.resolve(result);
    }

    @ReactMethod
    public void getSdp(Integer id, Promise promise) {
        LibIce libIce = findIce(id);
        String sdp = libIce.getSdp();
        // Until create has been called, candidate lines are filtered down to those naming the
        // current Wi-Fi address.
        if (serverAddr == null) {
            promise.resolve(resolveSdp(sdp));
        } else {
            promise.resolve(sdp);
        }
    }

    @ReactMethod
    public void getSdpBase64(Integer id, Promise promise) {
        LibIce libIce = findIce(id);
        String sdp = libIce.getSdp();
        if (serverAddr == null) {
            // NO_WRAP keeps the Base64 text on one line; the bytes come from the platform default
            // charset.
            promise.resolve(Base64.encodeToString(resolveSdp(sdp).getBytes(), Base64.NO_WRAP));
        } else {
            promise.resolve(Base64.encodeToString(sdp.getBytes(), Base64.NO_WRAP));
        }
    }

    @ReactMethod
    public void start(Integer id, String rsdp, String lsdp, Promise promise) {
        LibIce libIce = findIce(id);
        int result = libIce.start(rsdp, lsdp);
        // Zero is success; any other code rejects the promise, using the code as a string for the
        // error code and an empty message.
        if (result == 0) {
            promise.resolve(result);
        } else {
            promise.reject("" + result, "");
        }
    }

    @ReactMethod
    public void startBase64(Integer id, String rsdpBase64, String lsdp, Promise promise) {
        LibIce libIce = findIce(id);
        String rsdp = new String(Base64.decode(rsdpBase64, Base64.NO_WRAP));
        int result = libIce.start(rsdp, lsdp);
        if (result == 0) {
            promise.resolve(result);
        } else {
            promise.reject("" + result, "");
        }
    }

    @ReactMethod
    public void initRtpSocket(Integer id, String rip, int port, int compId, Promise promise) {
        LibIce libIce = findIce(id);
        int result = libIce.initRtpSocket(rip, port, compId);
        if (result == 0) {
            promise.resolve(result);
        } else {
            promise.reject("" + result, "");
        }
    }

    @ReactMethod
    public void initAudio(Integer id, ReadableMap map, Promise promise) {
        // Defaults are 44100 Hz, mono and 16-bit. Only channels 2 selects stereo and only
        // bitsPerSample 8 selects 8-bit; any other value keeps the default.
        sampleRateInHz = 44100;
        if (map.hasKey("sampleRate")) {
            sampleRateInHz = map.getInt("sampleRate");
        }
        channelConfig = AudioFormat.CHANNEL_IN_MONO;
        if (map.hasKey("channels") && map.getInt("channels") == 2) {
            channelConfig = AudioFormat.CHANNEL_IN_STEREO;
        }
        audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        if (map.hasKey("bitsPerSample") && map.getInt("bitsPerSample") == 8) {
            audioFormat = AudioFormat.ENCODING_PCM_8BIT;
        }
        isRecording = false;
        bufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig,
                audioFormat);
        // The recorder gets three times the minimum buffer, for example 12000 bytes when the
        // minimum is 4000, while each read asks for bufferSize elements.
        int recorderBufferSize = bufferSize * 3;
        // The previous recorder is released before a new one is built, so repeated initAudio calls
        // do not keep old recorders open.
        if (recorder != null) {
            recorder.release();
        }
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                sampleRateInHz, channelConfig, audioFormat, recorderBufferSize);
        promise.resolve(null);
    }

    @ReactMethod
    public void startAudio(Integer id, Promise promise) {
        isRecording = true;
        recorder.startRecording();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int bytes_pkg = 0;
                    // The read buffer's element type follows the format, bytes for 8-bit and
                    // shorts for 16-bit, and each array holds bufferSize elements.
                    switch (audioFormat) {
                        case AudioFormat.ENCODING_PCM_8BIT: {
                            byte[] audio_data8 = new byte[bufferSize];
                            while (isRecording) {
                                bytes_pkg = recorder.read(audio_data8, 0, audio_data8.length);
                                // Negative error codes are skipped; any other return value goes
                                // to sendPCM as the length.
                                if(bytes_pkg >= 0){
                                    // The instance is looked up on every read, so whatever is
                                    // stored under the id at that moment receives the audio.
                                    findIce(id).sendPCM(audio_data8, bytes_pkg);
                                }
                            }
                        }
                        break;
                        case AudioFormat.ENCODING_PCM_16BIT: {
                            short[] audio_data16 = new short[bufferSize];
                            while (isRecording) {
                                // For a short array, read returns a count of shorts rather than
                                // bytes, so the length passed on is in samples.
                                bytes_pkg = recorder.read(audio_data16, 0, audio_data16.length);
                                if(bytes_pkg >= 0){
                                    findIce(id).sendPCM(audio_data16, bytes_pkg);
                                }
                            }
                        }
                        break;
                    }
                    // Reached once isRecording is false; an exception anywhere in the loop is
                    // printed and ends the thread.
                    recorder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        promise.resolve(null);
    }

    @ReactMethod
    public void stopAudio(Integer id, Promise promise) {
        // Only clears the flag; the capture thread finishes its current read, stops the recorder
        // and exits, and the recorder itself is not released here.
        isRecording = false;
        promise.resolve(null);
    }

    @ReactMethod
    public void destroy(Integer id, Promise promise) {
        LibIce libIce = findIce(id);
        // The native session is torn down, but the instance stays stored under the id until init
        // or create replaces it and finalizes it.
        libIce.destroy();
        promise.resolve(null);
    }

    @ReactMethod
    public void bindPlayer(Integer id, Promise promise) {
        LibIce libIce = findIce(id);
        libIce.addTarget(rnd2dPlayerManager.getCamera());
        promise.resolve(null);
    }

    @ReactMethod
    public void play(Integer id, Promise promise) {
        // The id is ignored; play, stop and mute all act on the single camera from the player
        // manager.
        rnd2dPlayerManager.getCamera().play();
        promise.resolve(null);
    }

    @ReactMethod
    public void stop(Integer id, Promise promise) {
        rnd2dPlayerManager.getCamera().stop();
        promise.resolve(null);
    }

    @ReactMethod
    public void mute(Integer id, Boolean flag, Promise promise) {
        rnd2dPlayerManager.getCamera().mute(flag);
        promise.resolve(null);
    }

    @ReactMethod
    public void takeSnapshot(Integer id, String filePath, Promise promise) {
        Bitmap bitmap = rnd2dPlayerManager.getCamera().getSnapshot();
        // A missing snapshot resolves false and writes no file.
        if (bitmap == null) {
            promise.resolve(false);
        } else {
            File file = new File(filePath);
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }
                // Opening the stream truncates any existing file; the bitmap is written as JPEG at
                // quality 80.
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                fileOutputStream.close();
                promise.resolve(true);
            } catch (IOException e) {
                e.printStackTrace();
                promise.reject(e);
            }
        }
    }

    private String resolveSdp(String oldSdp) {
        String[] sdps = oldSdp.split(SDP_NEWLINE);
        List<String> newSdp = new ArrayList<>(sdps.length);
        String wifiIPAddress = getWifiIPAddress();
        for (String sdp : sdps) {
            // Without a Wi-Fi address (Wi-Fi off) there is nothing to filter by, so all are kept.
            if (!sdp.startsWith(SDP_CANDIDATE_PREFIX) || wifiIPAddress == null || sdp.contains(wifiIPAddress)) {
                newSdp.add(sdp);
            }
        }
        StringBuffer stringBuffer = new StringBuffer();
        for (String sdp : newSdp){
            stringBuffer.append(sdp);
            stringBuffer.append(SDP_NEWLINE);
        }
        // The loop adds a newline after every line, so the last one is removed; an empty input
        // comes back as an empty string.
        return stringBuffer.deleteCharAt(stringBuffer.length() - 1).toString();
    }

    private String getWifiIPAddress() {

        WifiManager wifiManager = (WifiManager) reactContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // 判断wifi是否开启
        if (!wifiManager.isWifiEnabled()) {
            return null;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        return longToIP(ipAddress);

    }

    /**
     * Reads the int as four octets with the first octet in the lowest byte; for example,
     * 0x0501A8C0 gives 192.168.1.5. The unsigned shift keeps a top octet of 128 or more from
     * turning negative.
     */
    public static String longToIP(int longIp){
        StringBuffer sb = new StringBuffer("");
        // 将高24位置0
        sb.append(String.valueOf(longIp&0x000000FF));
        sb.append(".");
        // 将高16位置0，然后右移8位
        sb.append(String.valueOf((longIp&0x0000FFFF) >>> 8));
        sb.append(".");
        // 将高8位置0，然后右移16位
        sb.append(String.valueOf((longIp&0x00FFFFFF) >>> 16));
        sb.append(".");
        // 直接右移24位
        sb.append(String.valueOf(longIp >>> 24));
        return sb.toString();
    }

    private LibIce findIce(Integer id) {
        return libIces.get(id);
    }

    private void putIce(Integer id, LibIce libIce) {
        // The new instance is stored before the old one is finalized, so the map never holds a
        // finalized instance.
        LibIce replaced = findIce(id);
        libIces.put(id, libIce);
        if (replaced != null) {
            replaced.nativeFinalize();
        }
    }

    @Override
    public String getName() {
        return "RND2d";
    }

}
