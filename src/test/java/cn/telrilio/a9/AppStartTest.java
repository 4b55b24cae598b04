/*
 * Boots the app under Robolectric from its manifest and checks its name, three push permissions it
 * must request, and what its ReactNativeHost's packages register, down to the RND2d module's event
 * names and the RND2dPlayer view.
 */
package cn.telrilio.a9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.ViewManager;
import com.github.evnevan.d2d.RND2dModule;
import com.github.evnevan.d2d.RND2dPlayerManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsFromTheManifestAndRegistersEveryPackage() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertEquals("A9", app.getString(com.example.xinge.R.string.app_name));
        // Without GET_PERMISSIONS, requestedPermissions is left null and the asList call below
        // would throw.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        assertTrue(Arrays.asList(info.requestedPermissions).containsAll(Arrays.asList(Manifest.permission.C2D_MESSAGE,
                Manifest.permission.MESSAGE, Manifest.permission.MIPUSH_RECEIVE)));

        JsHost host = new JsHost(app);
        List<NativeModule> modules = host.nativeModules();
        // 39 modules here and 27 managers below are totals over every package, so adding or
        // dropping any package changes them.
        assertEquals(39, modules.size());
        RND2dModule d2d = JsHost.find(modules, RND2dModule.class);
        assertEquals("RND2d", d2d.getName());
        assertEquals("d2dOnComplete", d2d.getConstants().get("D2D_ON_COMPLETE"));
        assertEquals("d2dOnData", d2d.getConstants().get("D2D_ON_DATA"));
        List<ViewManager> managers = host.instanceManager.createAllViewManagers(host.context);
        assertEquals(27, managers.size());
        assertEquals("RND2dPlayer", JsHost.find(managers, RND2dPlayerManager.class).getName());
    }
}
