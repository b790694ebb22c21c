package com.drabelio.games.bfg.echoes;

import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgPurchase;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgSplash;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shared by the tests: one Robolectric sandbox for all (its config is robolectric.properties), the
 * statics that outlive a test reset, and the native engine's part done by reflection.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EchoesTestCase {
    @Before
    public void resetStatics() {
        ((List<?>) ReflectionHelpers.getField(NSNotificationCenter.defaultCenter(), "observers")).clear();
        ReflectionHelpers.setStaticField(bfgManager.class, "coldStartPosted", false);
        ReflectionHelpers.setStaticField(bfgManager.class, "paused", false);
        ReflectionHelpers.setField(bfgPurchase.sharedInstance(), "paid", false);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(bfgSettings.class, "VALUES")).clear();
        ReflectionHelpers.setStaticField(bfgSplash.class, "newsletterSent", false);
        EchoesRenderer.shouldShowLogo = false;
        EchoesRenderer.isInitialized = false;
        MotionEventProcessor.m_gestureMode = MotionEventProcessor.GESTURE_NOT_STARTED;
        MotionEventProcessor.m_scale = 1.0f;
        ReflectionHelpers.setStaticField(PlayerActivity.class, "videoPos", 0);
    }

    /** The messages logged under tag, in order. */
    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** What reached the native engine stand-in. */
    static List<String> nativeCalls() {
        return logs("EchoesAndroid");
    }

    /** Waits for a call the GL thread makes. */
    static void awaitNativeCall(String call) throws InterruptedException {
        for (int i = 0; i < 200 && !nativeCalls().contains(call); i++) {
            Thread.sleep(10);
        }
    }

    /** Calls a method as the native engine does through JNI, private or not; target is a Class for static ones. */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof Class ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
