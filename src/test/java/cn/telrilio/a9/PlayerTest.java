/*
 * Checks the RND2d module's camera calls through JsHost. A player view made by RND2dPlayerManager
 * gets onPlaying, onVout and onStopped as play and stop run. Snapshots are written as JPEG only
 * once a frame exists, and play and stop before any view exists resolve without error.
 */
package cn.telrilio.a9;

import static cn.telrilio.a9.JsHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.miletro.a9.avplayer.LiveViewGLMonitor;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.github.evnevan.d2d.RND2dModule;
import com.github.evnevan.d2d.RND2dPlayerManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /** The event JS gets on the view, with its flags playing, stopped and hasVideoOut. */
    private static void assertEvent(JsHost host, String event, int viewId, String flags) throws Exception {
        Object[] call = host.await(event);
        // The recorded call holds the view event's arguments (view id, event name, map), so the
        // map is at index 2.
        JavaOnlyMap map = (JavaOnlyMap) call[2];
        assertEquals(viewId, call[0]);
        // The three booleans are joined in order, so playing alone reads truefalsefalse.
        assertEquals(flags, "" + map.getBoolean("playing") + map.getBoolean("stopped") + map.getBoolean("hasVideoOut"));
    }

    @Test
    public void playerEventsReachTheViewAndSnapshotsAreWritten() throws Exception {
        JsHost host = new JsHost(RuntimeEnvironment.getApplication());
        RND2dModule d2d = JsHost.find(host.nativeModules(), RND2dModule.class);
        RND2dPlayerManager manager = JsHost.find(host.instanceManager.createAllViewManagers(host.context), RND2dPlayerManager.class);
        LiveViewGLMonitor view = manager.createView(new ThemedReactContext(host.context, host.context), null);
        // 7 is the view id every event below must carry.
        view.setId(7);
        manager.updateProperties(view, new ReactStylesDiffMap(new JavaOnlyMap()));
        assertEquals("[onPlaying, onStopped, onVout]", manager.getExportedCustomDirectEventTypeConstants().keySet().stream().sorted().toList().toString());

        call(p -> d2d.init(1, p));
        assertNull(call(p -> d2d.bindPlayer(1, p)));
        File dir = Files.createTempDirectory("snapshot").toFile();
        String path = new File(dir, "frame.jpg").getPath();
        // Before play there is no frame, so takeSnapshot resolves false rather than rejecting.
        assertEquals(false, call(p -> d2d.takeSnapshot(1, path, p)));
        call(p -> d2d.play(1, p));
        assertEvent(host, "onPlaying", 7, "truefalsefalse");
        assertEvent(host, "onVout", 7, "truefalsetrue");
        assertEquals(true, call(p -> d2d.takeSnapshot(1, path, p)));
        byte[] jpeg = Files.readAllBytes(new File(path).toPath());
        JsHost.log(path + ": " + jpeg.length + " bytes");
        // Reads the first two bytes little-endian: 0xFF then 0xD8 give 0xff | 0xd8 << 8 = 0xd8ff,
        // the JPEG start marker.
        assertEquals(0xd8ff, (jpeg[0] & 0xff) | (jpeg[1] & 0xff) << 8);
        // A folder that does not exist makes the write fail, and the module rejects with the
        // IOException.
        assertTrue(call(p -> d2d.takeSnapshot(1, dir + "/missing/frame.jpg", p)).toString().startsWith("rejected:java.io.IOException"));
        assertNull(call(p -> d2d.mute(1, true, p)));
        call(p -> d2d.stop(1, p));
        // Stopping leaves playing and hasVideoOut true and sets stopped, so all three read true.
        assertEvent(host, "onStopped", 7, "truetruetrue");
        call(p -> d2d.destroy(1, p));
    }

    @Test
    public void cameraEventsBeforeAnyViewAreNoError() throws Exception {
        RND2dModule d2d = JsHost.find(new JsHost(RuntimeEnvironment.getApplication()).nativeModules(), RND2dModule.class);
        assertNull(call(p -> d2d.play(1, p)));
        assertNull(call(p -> d2d.stop(1, p)));
    }
}
