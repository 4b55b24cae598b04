package cn.telrilio.a9;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The host's part, for the tests and the example. React Native's bridge needs its native libraries,
 * so the app's ReactApplicationContext gets a CatalystInstance double whose JS modules record each
 * call the app makes to JS, and promises are doubles too. The packages are those that the app's own
 * ReactNativeHost hands React Native.
 */
public class JsHost {
    /** Prints what JS gets, for the example. */
    static boolean print;
    private final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();
    public final ReactInstanceManager instanceManager;
    public final ReactApplicationContext context;

    public JsHost(Application app) {
        instanceManager = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager();
        context = new ReactApplicationContext(app);
        CatalystInstance catalystInstance = mock(CatalystInstance.class);
        when(catalystInstance.getReactQueueConfiguration()).thenReturn(mock(ReactQueueConfiguration.class));
        when(catalystInstance.getJSModule(any())).thenAnswer(module -> mock(module.getArgument(0), call -> {
            log("JS event " + Arrays.toString(call.getArguments()));
            calls.add(call.getArguments());
            return null;
        }));
        context.initializeWithInstance(catalystInstance);
    }

    static void log(String line) {
        if (print) {
            System.out.println(line.length() > 150 ? line.substring(0, 150) + "..." : line);
        }
    }

    /** Every package's native modules, from the packages that the app handed React Native. */
    @SuppressWarnings("unchecked")
    public List<NativeModule> nativeModules() throws ReflectiveOperationException {
        Field packages = ReactInstanceManager.class.getDeclaredField("mPackages");
        packages.setAccessible(true);
        List<NativeModule> modules = new ArrayList<>();
        for (ReactPackage reactPackage : (List<ReactPackage>) packages.get(instanceManager)) {
            modules.addAll(reactPackage.createNativeModules(context));
        }
        return modules;
    }

    /** Calls a module's method as the bridge would: what it resolves, or "rejected:" and what it rejects with first. */
    public static Object call(Consumer<Promise> method) {
        Object[] result = {"no answer"};
        method.accept(mock(Promise.class, call -> {
            result[0] = call.getMethod().getName().equals("resolve") ? call.getArgument(0) : "rejected:" + call.getArgument(0);
            return null;
        }));
        log("JS promise " + result[0]);
        return result[0];
    }

    public static <T> T find(List<?> items, Class<T> type) {
        return items.stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    /** The next call to JS that carries this event, within ten seconds; the calls before it are passed over. */
    public Object[] await(String event) throws InterruptedException {
        for (Object[] call; (call = calls.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (Arrays.asList(call).contains(event)) {
                return call;
            }
        }
        throw new AssertionError("JS got no " + event);
    }
}
