/*
 * Drives the RND2d module's ICE sessions as JS would, through JsHost's promise doubles and
 * recorded events, with the wifi address set to loopback. Two sessions trade SDP, plain or base64,
 * and both must complete with error 0. Talk-back audio from one must then reach the other as a
 * data event and a forwarded datagram. A third test pins which inputs reject and how the wifi
 * address decides the SDP's candidates.
 */
package cn.telrilio.a9;

import static cn.telrilio.a9.JsHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.util.Base64;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.github.evnevan.d2d.RND2dModule;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class D2dTest {
    private JsHost host;
    private RND2dModule d2d;

    @Before
    public void setUp() throws Exception {
        host = new JsHost(RuntimeEnvironment.getApplication());
        d2d = JsHost.find(host.nativeModules(), RND2dModule.class);
        wifi("127.0.0.1");
    }

    /**
     * Sets the address Robolectric's WifiManager reports;
     * errorCodesRejectAndOtherAddressesAreDropped shows it decides which candidates getSdp lists.
     */
    private void wifi(String address) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        shadowOf((WifiManager) host.context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Session 1 made by init, session 2 by create without servers, each started with the other's SDP. */
    private void connect(boolean base64) throws Exception {
        call(p -> d2d.init(1, p));
        assertEquals(0, call(p -> d2d.create(2, null, null, null, p)));
        String[] sdp = new String[3];
        for (int id : new int[] {1, 2}) {
            sdp[id] = (String) (base64 ? call(p -> d2d.getSdpBase64(id, p)) : call(p -> d2d.getSdp(id, p)));
        }
        for (int id : new int[] {1, 2}) {
            // 3 - id picks the other session: session 1 gets sdp[2], session 2 gets sdp[1].
            String remote = sdp[3 - id];
            assertEquals(0, base64 ? call(p -> d2d.startBase64(id, remote, "", p)) : call(p -> d2d.start(id, remote, "", p)));
        }
        // The two completions can arrive in either order, so they are gathered into a set and
        // compared at the end.
        HashSet<Integer> completed = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            // await gives the emit call's arguments, the event name then the map, so index 1 is
            // the map.
            ReadableMap event = (ReadableMap) host.await(RND2dModule.RND2D_ON_COMPLETE)[1];
            assertEquals(0, event.getInt("errorCode"));
            completed.add(event.getInt("id"));
        }
        assertEquals(new HashSet<>(Arrays.asList(1, 2)), completed);
    }

    private void destroy() {
        call(p -> d2d.destroy(1, p));
        call(p -> d2d.destroy(2, p));
    }

    @Test
    public void sessionsConnectAndTalkBackAudioReachesThePeer() throws Exception {
        connect(false);
        // Port 0 lets the system pick a free loopback port, and the timeout makes receive fail
        // after ten seconds instead of hanging.
        DatagramSocket rtp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        rtp.setSoTimeout(10000);
        assertEquals(0, call(p -> d2d.initRtpSocket(2, "127.0.0.1", rtp.getLocalPort(), 1, p)));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                // Every sample is 0x0102 and the assertion below expects bytes 2, 1, 2, 1, so
                // samples reach the peer low byte first.
                Arrays.fill(audioData, offset, offset + size, (short) 0x0102);
                SystemClock.sleep(20);
                return size;
            }
        });
        call(p -> d2d.initAudio(1, JavaOnlyMap.of("sampleRate", 8000), p));
        call(p -> d2d.startAudio(1, p));
        ReadableMap data = (ReadableMap) host.await(RND2dModule.RND2D_ON_DATA)[1];
        call(p -> d2d.stopAudio(1, p));
        // Audio started on session 1 arrives as a data event for session 2, the peer.
        assertEquals(2, data.getInt("id"));
        assertEquals("127.0.0.1", data.getString("address"));
        byte[] pcm = Base64.decode(data.getString("data"), Base64.NO_WRAP);
        assertEquals(Arrays.toString(new byte[] {2, 1, 2, 1}), Arrays.toString(Arrays.copyOf(pcm, 4)));
        DatagramPacket forwarded = new DatagramPacket(new byte[65536], 65536);
        // Session 2 also sends what it receives to the RTP socket it was given; only the first
        // byte is checked.
        rtp.receive(forwarded);
        assertEquals(2, forwarded.getData()[0]);
        rtp.close();
        destroy();
    }

    @Test
    public void sessionsConnectThroughBase64Sdp() throws Exception {
        connect(true);
        destroy();
    }

    @Test
    public void errorCodesRejectAndOtherAddressesAreDropped() throws Exception {
        call(p -> d2d.init(1, p));
        // A rejection's first argument is the error code, so -1 reads as rejected:-1; an SDP with
        // no ICE lines is refused.
        assertEquals("rejected:-1", call(p -> d2d.start(1, "v=0\nm=application 0 ICE/SDP\n", "", p)));
        assertEquals("rejected:-1", call(p -> d2d.initRtpSocket(1, "no address", 5004, 1, p)));
        // The same call as above, with 2 in place of 1 as the last argument, is refused.
        assertEquals("rejected:-1", call(p -> d2d.initRtpSocket(1, "127.0.0.1", 5004, 2, p)));
        assertTrue(((String) call(p -> d2d.getSdp(1, p))).contains("a=candidate:"));
        // After init, moving the wifi address off loopback keeps the ICE credentials but lists no
        // candidate, and turning wifi off brings candidates back.
        wifi("10.1.2.3");
        String sdp = (String) call(p -> d2d.getSdp(1, p));
        assertTrue(sdp.contains("a=ice-ufrag:"));
        assertFalse(sdp.contains("a=candidate:"));
        ((WifiManager) host.context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        assertTrue(((String) call(p -> d2d.getSdp(1, p))).contains("a=candidate:"));
        call(p -> d2d.destroy(1, p));
    }
}
