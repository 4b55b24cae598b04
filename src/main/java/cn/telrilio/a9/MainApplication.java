/*
 * Android application entry that hosts React Native. It builds one ReactNativeHost that names the
 * JS entry module and the list of native packages, and hands that host out through
 * getReactNativeHost. At startup it initializes the push manager and then the native library
 * loader.
 */
package cn.telrilio.a9;

import android.app.Application;
import android.content.Context;

import com.AlexanderZaytsev.RNI18n.RNI18nPackage;
import com.RNFetchBlob.RNFetchBlobPackage;
import com.apsl.versionnumber.RNVersionNumberPackage;
import com.brentvatne.react.ReactVideoPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.github.evnevan.d2d.RND2dPackage;
import com.github.evnevan.timeruler.RNTimeRulerPackage;
import com.github.yamill.orientation.OrientationPackage;
import com.imagepicker.ImagePickerPackage;
import com.marcshilling.idletimer.IdleTimerPackage;
import com.oblador.vectoricons.VectorIconsPackage;
import com.pritesh.calldetection.CallDetectionManager;
import com.reactlibrary.RNWifiPackage;
import com.reactnativecomponent.barcode.RCTCapturePackage;
import com.rnfs.RNFSPackage;
import com.tradle.react.UdpSocketsModule;
import com.evnevan.rnlib.wavecom.RNWavecomPackage;
import com.xgpush.TPushManager;
import com.xgpush.TPushPackage;

import fr.greweb.reactnativeviewshot.RNViewShotPackage;

import java.util.Arrays;
import java.util.List;

import org.devio.rn.splashscreen.SplashScreenReactPackage;

public class MainApplication extends Application implements ReactApplication {

  private boolean enableXGDebug = false; //是否开启信鸽推送的log输出，建议app上Release时设置为false
  /**
   * Created once per application object and returned by every getReactNativeHost call.
   */
  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      // Developer support is off, so the app runs from the bundled JavaScript rather than from a
      // development server.
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // Each package's modules and view managers become available to JavaScript; the
      // call-detection package is the only one given the application object.
      return Arrays.<ReactPackage>asList(
          new MainReactPackage(),
            new ImagePickerPackage(),
            new RCTCapturePackage(),
            new RNViewShotPackage(),
            new RNTimeRulerPackage(),
            new CallDetectionManager(MainApplication.this),
            new IdleTimerPackage(),
            new SplashScreenReactPackage(),
            new RNVersionNumberPackage(),
            new RNWavecomPackage(),
            new TPushPackage(),
            new ReactVideoPackage(),
            new RNI18nPackage(),
            new RND2dPackage(),
          new RNFetchBlobPackage(),
          new RNFSPackage(),
            new RNWifiPackage(),
            new UdpSocketsModule()
            , new OrientationPackage()
            , new VectorIconsPackage()
      );
    }

    @Override
    protected String getJSMainModuleName() {
      // Name of the JavaScript entry module that the bundle is loaded from.
      return "index";
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
      // Push setup runs before SoLoader.init and receives the debug flag declared above.
      TPushManager.init(getApplicationContext(), enableXGDebug);
    // False means no native exopackage, so native libraries are loaded from the installed APK.
    SoLoader.init(this, /* native exopackage */ false);
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
  }
}
