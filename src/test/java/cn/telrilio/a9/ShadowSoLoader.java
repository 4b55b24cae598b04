package cn.telrilio.a9;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * The device's part: an installed app has a native library folder and an APK, which SoLoader reads
 * and Robolectric does not give. They are set before SoLoader's own init runs: the folder the build
 * puts icejni in and the APK it makes with aapt.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {

    @Implementation
    protected static void init(Context context, int flags) {
        ApplicationInfo info = context.getApplicationInfo();
        info.nativeLibraryDir = System.getProperty("java.library.path");
        info.sourceDir = info.nativeLibraryDir + "/../app.apk";
        Shadow.directlyOn(SoLoader.class, "init", from(Context.class, context), from(int.class, flags));
    }
}
