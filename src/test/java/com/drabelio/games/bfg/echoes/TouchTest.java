/*
 * Tests touch handling by building MotionEvents with made-up pointer positions and times. Each
 * event is fed straight to a MotionEventProcessor. The tests then check the strings that
 * nativeCalls() and logs() from EchoesTestCase recorded. Only the first test goes through a real
 * activity's GL view and waits for the call to land. The rest run the processor on the test
 * thread, so they can assert right after each event. A new processor is made for every event, yet
 * the expected output depends on the earlier events in the same test, so the gesture state
 * outlives each processor instance.
 */
package com.drabelio.games.bfg.echoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Touch events, pinches and swipes reach native. */
public class TouchTest extends EchoesTestCase {
    /**
     * The pointer index 1 goes in the index bits above the masked action: 5 | (1 << 8) = 261 marks
     * a second finger going down, and 6 | 256 = 262 marks it lifting on the next line.
     */
    private static final int POINTER_1_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    private static final int POINTER_1_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    /** An event at time ms with one pointer per (x, y) pair. */
    private static MotionEvent event(int action, long time, float... xy) {
        // Pointer ids equal their indexes 0..count-1, and an odd trailing value in xy is dropped.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The down time is always 0, so any timing that matters is read from the event time, as
        // the swipe limits below show.
        return MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Runs an event as the GL thread runs it. */
    private static void touch(int action, long time, float... xy) {
        // This runs synchronously, so its native calls are recorded before the caller's next
        // assertion and nothing needs to be awaited.
        new MotionEventProcessor(event(action, time, xy)).run();
    }

    private static List<String> calls(String prefix) {
        // This returns a new filtered list, so a size saved earlier (such as before in
        // cancelRules) stays fixed while more calls are recorded.
        return nativeCalls().stream().filter(c -> c.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    public void touchReachesNativeThroughTheGlThread() throws Exception {
        EchoesActivity a = Robolectric.buildActivity(EchoesActivity.class).setup().get();
        // The private view field is read by reflection to reach the activity's real touch entry
        // point.
        EchoesGLSurfaceView view = ReflectionHelpers.getField(a, "m_GLView");
        assertTrue(view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 0, 10, 20)));
        awaitNativeCall("nativeMotionEvent 0 10.0 20.0 1 0");
        assertTrue(nativeCalls().contains("nativeMotionEvent 0 10.0 20.0 1 0"));
    }

    @Test
    public void pinchBeginsPastTheThresholdAndItsScaleIsClamped() {
        touch(MotionEvent.ACTION_DOWN, 0, 100, 100);
        touch(POINTER_1_DOWN, 10, 100, 100, 200, 100);
        // The spacing goes from 100 to 120, a change of 20, which is not past the threshold.
        touch(MotionEvent.ACTION_MOVE, 20, 100, 100, 220, 100);
        assertEquals("within 20 px of the first spacing: no pinch", 0, calls("nativePinch").size());
        // A spacing of 130 (30 past the first spacing) starts the pinch with state 0. Later scales
        // are measured against 130, not 100: 195/130 = 1.50, while 195/100 would give 1.95.
        touch(MotionEvent.ACTION_MOVE, 30, 100, 100, 230, 100);
        touch(MotionEvent.ACTION_MOVE, 40, 100, 100, 295, 100);
        // 400/130 is about 3.08, which is expected to be clamped to 2.00. The next move gives
        // 10/130, about 0.08, which is expected to read 1.00.
        touch(MotionEvent.ACTION_MOVE, 50, 100, 100, 500, 100);
        touch(MotionEvent.ACTION_MOVE, 60, 100, 100, 110, 100);
        assertEquals(Arrays.asList(
                "nativePinch 0 100.0 100.0 230.0 100.0 scale 1.00",
                "nativePinch 1 100.0 100.0 295.0 100.0 scale 1.50",
                "nativePinch 1 100.0 100.0 500.0 100.0 scale 2.00",
                "nativePinch 1 100.0 100.0 110.0 100.0 scale 1.00"), calls("nativePinch"));
        assertTrue("recognized while zooming", nativeCalls().contains("nativeMotionEvent 2 100.0 100.0 1 1"));
    }

    @Test
    public void cancelRules() {
        // Lifting a finger of a zoom ends it and holds events back until every finger is up.
        touch(MotionEvent.ACTION_DOWN, 0, 100, 100);
        touch(POINTER_1_DOWN, 10, 100, 100, 200, 100);
        touch(MotionEvent.ACTION_MOVE, 20, 100, 100, 300, 100);
        touch(POINTER_1_UP, 30, 100, 100, 300, 100);
        // Index 1 follows the begin at index 0. The pinch began at a spacing of 200 and ended at
        // 200, so the scale is 1.00 with state 2.
        assertEquals("nativePinch 2 100.0 100.0 300.0 100.0 scale 1.00", calls("nativePinch").get(1));
        int before = calls("nativeMotionEvent").size();
        // With one finger still down after the zoom, its move is expected to be held back, and
        // only the final up gets through.
        touch(MotionEvent.ACTION_MOVE, 40, 120, 100);
        assertEquals(before, calls("nativeMotionEvent").size());
        touch(MotionEvent.ACTION_UP, 50, 120, 100);
        assertEquals(before + 1, calls("nativeMotionEvent").size());

        // A cancel during a zoom ends the pinch, and the next touch starts afresh.
        touch(MotionEvent.ACTION_DOWN, 60, 100, 100);
        touch(POINTER_1_DOWN, 70, 100, 100, 200, 100);
        touch(MotionEvent.ACTION_MOVE, 80, 100, 100, 300, 100);
        touch(MotionEvent.ACTION_CANCEL, 90, 100, 100, 300, 100);
        assertEquals("nativePinch 2 100.0 100.0 300.0 100.0 scale 1.00", calls("nativePinch").get(3));
        touch(MotionEvent.ACTION_DOWN, 95, 100, 100);
        // The last field is 0 here: after the cancel, this stroke carries no gesture recognized
        // earlier.
        touch(MotionEvent.ACTION_MOVE, 98, 105, 100);
        List<String> motions = calls("nativeMotionEvent");
        assertEquals(Arrays.asList("nativeMotionEvent 0 100.0 100.0 1 0", "nativeMotionEvent 2 105.0 100.0 1 0"),
                motions.subList(motions.size() - 2, motions.size()));
        touch(MotionEvent.ACTION_UP, 99, 105, 100);

        // One finger moving after a second touch cancels, with no pinch begun.
        touch(MotionEvent.ACTION_DOWN, 100, 100, 100);
        touch(POINTER_1_DOWN, 110, 100, 100, 200, 100);
        // The second finger comes and goes with no move in between, so no spacing change is seen
        // and no pinch call appears.
        touch(POINTER_1_UP, 120, 100, 100, 200, 100);
        before = calls("nativeMotionEvent").size();
        touch(MotionEvent.ACTION_MOVE, 130, 105, 100);
        assertEquals(before, calls("nativeMotionEvent").size());
    }

    @Test
    public void swipeReachesNativeOnceAndTheRestOfTheStrokeIsRecognized() {
        touch(MotionEvent.ACTION_DOWN, 0, 100, 500);
        touch(MotionEvent.ACTION_MOVE, 100, 300, 510);
        // Here x has moved 500 from the start within 200 ms, so the single swipe reports the start
        // point and this point. The move to 650 that follows adds no second swipe.
        touch(MotionEvent.ACTION_MOVE, 200, 600, 520);
        touch(MotionEvent.ACTION_MOVE, 250, 650, 520);
        touch(MotionEvent.ACTION_UP, 300, 650, 520);
        assertEquals(Arrays.asList("nativeSwipe 0 100.0 500.0 600.0 520.0"), calls("nativeSwipe"));
        assertEquals(Arrays.asList(
                "nativeMotionEvent 0 100.0 500.0 1 0",
                "nativeMotionEvent 2 300.0 510.0 1 0",
                "nativeMotionEvent 2 600.0 520.0 1 1",
                "nativeMotionEvent 2 650.0 520.0 1 1",
                "nativeMotionEvent 1 650.0 520.0 1 1"), calls("nativeMotionEvent"));
        assertEquals(Arrays.asList("Swipe right"), logs("Touch"));
    }

    @Test
    public void swipeDirectionsAndLimits() {
        // Each stroke moves 500 px along one axis. Because y grows downward, +500 in y is "down"
        // and -500 is "up".
        float[][] strokes = {{500, 100, 520, 600}, {600, 500, 100, 450}, {500, 600, 450, 100}};
        for (int i = 0; i < strokes.length; i++) {
            touch(MotionEvent.ACTION_DOWN, 1000 * i, strokes[i][0], strokes[i][1]);
            touch(MotionEvent.ACTION_UP, 1000 * i + 300, strokes[i][2], strokes[i][3]);
        }
        assertEquals(Arrays.asList("Swipe down", "Swipe left", "Swipe up"), logs("Touch"));

        // Too slow, then too short: no swipe.
        touch(MotionEvent.ACTION_DOWN, 5000, 100, 100);
        // This stroke covers 500 px, enough for a swipe, but 751 ms is expected to be too slow.
        // The next stroke is fast, but 499 px is expected to be too short.
        touch(MotionEvent.ACTION_UP, 5751, 600, 100);
        touch(MotionEvent.ACTION_DOWN, 6000, 100, 100);
        touch(MotionEvent.ACTION_UP, 6100, 499, 100);
        // The count of 3 is the three strokes of the loop; the two rejected strokes add none.
        assertEquals(3, calls("nativeSwipe").size());
    }
}
