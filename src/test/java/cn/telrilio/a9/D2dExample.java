package cn.telrilio.a9;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: boots the app from its manifest and does what its JS bundle would, through
 * the same host's part and JS-side steps as the tests, printing each promise's result and each event
 * JS gets: two sessions connect on the loopback, one sends talk-back audio, a view is created, the
 * camera plays, a snapshot is taken, the camera stops.
 */
@RunWith(RobolectricTestRunner.class)
public class D2dExample {

    @Test
    public void run() throws Exception {
        JsHost.print = true;
        D2dTest d2d = new D2dTest();
        d2d.setUp();
        d2d.sessionsConnectAndTalkBackAudioReachesThePeer();
        new PlayerTest().playerEventsReachTheViewAndSnapshotsAreWritten();
    }
}
