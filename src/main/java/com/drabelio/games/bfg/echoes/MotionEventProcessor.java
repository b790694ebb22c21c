/*
 * Turns each supported touch event into one Runnable that EchoesGLSurfaceView queues to the GL
 * thread, where run tries swipe detection, then pinch detection, and forwards the raw touch to
 * native code unless a pinch has left the gesture in the cancelled state. The constructor captures
 * the action and first-pointer coordinates; the gesture state (mode, stroke start, finger spacing,
 * scale) lives in unsynchronized static fields shared by successive instances. Correct detection
 * therefore relies on instances running one at a time in arrival order, as queueEvent provides.
 */
package com.drabelio.games.bfg.echoes;

import android.graphics.PointF;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;

class MotionEventProcessor implements Runnable
{
    static final String LOG_TAG = "Touch";
    
    /**
     * Swipe limits: at most 750 ms, at least 400 px, at least 100 px/s.
     */
    static final int SWIPE_MAX_TIME = 750;
    static final float SWIPE_MIN_DISTANCE = 400.0f;
    static final float SWIPE_MIN_SPEED = 100.0f;
    
    /**
     * Radian bounds that split the atan2 angle into the four swipe directions.
     */
    static final double ANGLE_RIGHT_DOWN = Math.PI / 4.0;
    static final double ANGLE_LEFT_DOWN = Math.PI * 0.75;
        
    static final int SWIPE_DIRECTION_RIGHT = 0;
    static final int SWIPE_DIRECTION_LEFT = 1;
    static final int SWIPE_DIRECTION_UP = 2;
    static final int SWIPE_DIRECTION_DOWN = 3;
    
    static final String DIRECTION_RIGHT = "right";
    static final String DIRECTION_LEFT = "left";
    static final String DIRECTION_UP = "up";
    static final String DIRECTION_DOWN = "down";
    
    /**
     * How far in pixels the two-finger spacing must move from its starting value before a
     * two-finger touch becomes a pinch.
     */
    static final float SCALE_THRESHOLD = 20.0f;
    
    /**
     * Gesture modes: DOWN moves NOT_STARTED to FIRST_TOUCH, a second finger gives SECOND_TOUCH,
     * enough spread gives ZOOM, and a fast one-finger stroke gives SWIPE then SWIPE_FINISHED;
     * CANCELLED suppresses native touches until the stroke ends.
     */
    static final int GESTURE_NOT_STARTED = 0;
    static final int GESTURE_FIRST_TOUCH = 1;
    static final int GESTURE_SECOND_TOUCH = 2;
    static final int GESTURE_SWIPE = 3;
    static final int GESTURE_SWIPE_FINISHED = 4;
    static final int GESTURE_ZOOM = 5;
    static final int GESTURE_CANCELLED = 6;
        
    /**
     * Pinch phase codes passed to nativePinch; NONE means nativePinch is not called for this
     * event.
     */
    static final int PINCH_MOTION_BEGAN = 0;
    static final int PINCH_MOTION_CONTINUE = 1;
    static final int PINCH_MOTION_END = 2;
    static final int PINCH_MOTION_NONE = -1;
    
    /**
     * Bounds for m_scale: a pinch can make it no smaller than 1 and no larger than 2.
     */
    static final float MIN_SCALE = 1.0f;
    static final float MAX_SCALE = 2.0f;
    
    static int m_gestureMode = GESTURE_NOT_STARTED;
    
    /**
     * Persists across pinches, so a new pinch continues from the last scale; nativePinch's return
     * value replaces it.
     */
    static float m_scale = 1.0f;
    
    static long startTime = 0;
    
    static float initialX = 0;
    static float initialY = 0;
    static float initialDistance = 0;
    static float prevDistance = 0;
    
    private final float m_X;
    private final float m_Y;
    private float m_lastX = 0;
    private float m_lastY = 0;
    private final int m_motionType;
    private final boolean m_buttonDown;
    private final boolean m_cancelled;
    /**
     * Kept for event time, pointer count and per-pointer coordinates, which the constructor does
     * not copy out.
     */
    private MotionEvent m_event;
    
    public static boolean isSupportedEvent(MotionEvent e)
    {
        // Masking drops the pointer-index bits, so POINTER_DOWN and POINTER_UP for any finger
        // still match.
        int action = e.getAction() & MotionEvent.ACTION_MASK;
        if ((action == MotionEvent.ACTION_DOWN)
                || (action == MotionEvent.ACTION_MOVE)
                || (action == MotionEvent.ACTION_UP)
                || (action == MotionEvent.ACTION_CANCEL)
                || (action == MotionEvent.ACTION_POINTER_DOWN)
                || (action == MotionEvent.ACTION_POINTER_UP))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public MotionEventProcessor(MotionEvent e)
    {
        // m_X and m_Y are those of pointer index 0, even for actions caused by another finger.
        m_motionType = (e.getAction() & MotionEvent.ACTION_MASK);
        m_X = e.getX();
        m_Y = e.getY();
        m_buttonDown = true;
        m_cancelled = (m_motionType == MotionEvent.ACTION_CANCEL);
        m_event = e;
    }
    
    @Override
    public void run()
    {
    	// When a swipe is recognized the pinch check is skipped for that event, so
    	// checkPinchGesture's mode changes do not run; after a swipe's UP, the next DOWN resets
    	// SWIPE_FINISHED to NOT_STARTED in checkSwipeGesture, and checkPinchGesture then sets
    	// FIRST_TOUCH.
    	boolean isGestureRecognized = checkSwipeGesture();
    	if (!isGestureRecognized)
    	{
    		isGestureRecognized = checkPinchGesture();
    	}
    	// While cancelled, no touches are forwarded. The last finger's UP or ACTION_CANCEL resets
    	// the mode, so that it is forwarded itself.
    	if (m_gestureMode != GESTURE_CANCELLED)
    	{
    		// The last argument is true for ACTION_CANCEL or while a swipe or pinch is recognized.
    		nativeMotionEvent(m_motionType, m_X, m_Y, m_buttonDown, m_cancelled || isGestureRecognized);
    	}
    }
    
    
    
    /**
     * A one-finger stroke that covers SWIPE_MIN_DISTANCE px within SWIPE_MAX_TIME ms, at
     * SWIPE_MIN_SPEED px/s or more, is a swipe: native hears of it once, and the rest of the stroke
     * counts as recognized.
     */
    private boolean checkSwipeGesture()
    {
    	// A swipe needs mode FIRST_TOUCH, which checkPinchGesture sets on DOWN only after this
    	// method has run, so detection begins with the next event of the stroke.
    	switch (m_motionType)
    	{
    	case MotionEvent.ACTION_DOWN:
    		// A new stroke: a finished swipe no longer holds the gesture.
    		if (m_gestureMode == GESTURE_SWIPE_FINISHED)
    		{
    			m_gestureMode = GESTURE_NOT_STARTED;
    		}
    		startTime = m_event.getEventTime();
    		initialX = m_X;
    		initialY = m_Y;
    		return false;
    	case MotionEvent.ACTION_MOVE:
    	case MotionEvent.ACTION_UP:
    		if (m_gestureMode == GESTURE_FIRST_TOUCH && m_event.getPointerCount() == 1)
    		{
    			float dx = m_X - initialX;
    			float dy = m_Y - initialY;
    			float distance = FloatMath.sqrt(dx * dx + dy * dy);
    			long duration = m_event.getEventTime() - startTime;
    			// Example: 500 px in 400 ms passes, since 400 ≤ 750, 500 ≥ 400 and 500 × 1000 =
    			// 500,000 ≥ 100 × 400 = 40,000.
    			if (duration <= SWIPE_MAX_TIME && distance >= SWIPE_MIN_DISTANCE
    					&& distance * 1000.0f >= SWIPE_MIN_SPEED * duration)
    			{
    				// The mode leaves FIRST_TOUCH here, so later MOVE events skip detection and
    				// nativeSwipe fires once per stroke.
    				m_gestureMode = GESTURE_SWIPE;
    				swipe(Math.atan2(dy, dx));
    			}
    		}
    		break;
    	default:
    	}
    	if (m_gestureMode != GESTURE_SWIPE)
    	{
    		return false;
    	}
    	// Reached for every event while a swipe is active, including ACTION_CANCEL, which the
    	// switch above ignores; both UP and CANCEL close the swipe.
    	if (m_motionType == MotionEvent.ACTION_UP || m_motionType == MotionEvent.ACTION_CANCEL)
    	{
    		m_gestureMode = GESTURE_SWIPE_FINISHED;
    	}
    	return true;
    }
    
    /**
     * The angle is measured from the x-axis with y pointing down: right within PI/4 of it, down
     * between PI/4 and 3PI/4, left beyond, up otherwise.
     */
    private void swipe(double angle)
    {
    	int direction;
    	String name;
    	// atan2 returns values in (-PI, PI] and y grows downward, e.g. dx = 0, dy = 500 gives
    	// PI/2, which is down; dx = -300, dy = -400 gives about -2.21, which is up.
    	if (Math.abs(angle) <= ANGLE_RIGHT_DOWN)
    	{
    		direction = SWIPE_DIRECTION_RIGHT;
    		name = DIRECTION_RIGHT;
    	}
    	else if (angle > ANGLE_RIGHT_DOWN && angle <= ANGLE_LEFT_DOWN)
    	{
    		direction = SWIPE_DIRECTION_DOWN;
    		name = DIRECTION_DOWN;
    	}
    	else if (Math.abs(angle) > ANGLE_LEFT_DOWN)
    	{
    		direction = SWIPE_DIRECTION_LEFT;
    		name = DIRECTION_LEFT;
    	}
    	else
    	{
    		direction = SWIPE_DIRECTION_UP;
    		name = DIRECTION_UP;
    	}
    	Log.d(LOG_TAG, "Swipe " + name);
    	// The array holds the start point followed by the current point: {startX, startY, x, y}.
    	nativeSwipe(direction, new float[] { initialX, initialY, m_X, m_Y });
    }
    
    private boolean checkPinchGesture()
    {
    	boolean bRecognized = false;
    	int pinchState = PINCH_MOTION_NONE;
    	switch (m_motionType)
    	{
    	case MotionEvent.ACTION_DOWN:
    		// A DOWN restarts pinch tracking only from NOT_STARTED; a DOWN in any other mode
    		// leaves the mode unchanged.
    		if (m_gestureMode == GESTURE_NOT_STARTED)
    		{
    			m_gestureMode = GESTURE_FIRST_TOUCH;
    		}
    		break;
    	case MotionEvent.ACTION_POINTER_DOWN:
    		if (m_gestureMode == GESTURE_FIRST_TOUCH)
    		{
    			m_gestureMode = GESTURE_SECOND_TOUCH;
    			// The spacing of the first two pointers when the second finger lands is the
    			// baseline for SCALE_THRESHOLD.
    			initialDistance = spacing(m_event);
    		}
    		break;
    	case MotionEvent.ACTION_POINTER_UP:
    	case MotionEvent.ACTION_UP:
    		if (GESTURE_ZOOM == m_gestureMode)
    		{
    			// Lifting any finger ends the zoom and cancels until the last finger's UP, when
    			// the pointer count is 1, resets the mode.
    			pinchState = PINCH_MOTION_END;
    			m_gestureMode = GESTURE_CANCELLED;
    		}
    		else if (m_event.getPointerCount() == 1)
    		{
    			m_gestureMode = GESTURE_NOT_STARTED;
    		}
    		break;
    	case MotionEvent.ACTION_CANCEL:
    		// The system ended the touch sequence: an open pinch ends, and the next touch starts
    		// afresh.
    		if (GESTURE_ZOOM == m_gestureMode)
    		{
    			pinchState = PINCH_MOTION_END;
    		}
    		m_gestureMode = GESTURE_NOT_STARTED;
    		break;
    	case MotionEvent.ACTION_MOVE:
    		// A one-finger move after a second touch, swipe, zoom or cancel switches to CANCELLED
    		// and returns early, so no pinch is reported.
    		if (m_event.getPointerCount() == 1 && m_gestureMode != GESTURE_NOT_STARTED && m_gestureMode != GESTURE_FIRST_TOUCH)
    		{
    			m_gestureMode = GESTURE_CANCELLED;
    			return false;
    		}
    		float distance = spacing(m_event);
    		if (GESTURE_SECOND_TOUCH == m_gestureMode)
    		{
    			// Example: a baseline of 200 px and a spacing of 225 px differ by 25 > 20, so the
    			// pinch begins and 225 becomes prevDistance.
    			if (Math.abs(distance - initialDistance) > SCALE_THRESHOLD)
    			{
    				pinchState = PINCH_MOTION_BEGAN;
    				bRecognized = true;
    				m_gestureMode = GESTURE_ZOOM;
        			prevDistance = distance;
    			}
    		}
    		else if (GESTURE_ZOOM == m_gestureMode)
    		{
    			bRecognized = true;
    			pinchState = PINCH_MOTION_CONTINUE;
    			// Scale grows by the ratio to the previous spacing, e.g. m_scale 1.2 with spacing
    			// going from 225 to 270 gives 1.44; going to 450 gives 2.4, which is clamped to
    			// 2.0.
    			float scale = (distance / prevDistance) * m_scale;
    			if (scale < MIN_SCALE)
    			{
    				m_scale = MIN_SCALE;
    			}
    			else if (scale <= MAX_SCALE)
    			{
    				m_scale = scale;
    			}
    			else
    			{
    				m_scale = MAX_SCALE;
    			}
    			prevDistance = distance;
    		}
    		break;
    	default:
    	}
    	
    	if (PINCH_MOTION_NONE != pinchState)
    	{
        	try
        	{	
        		int numFingers = m_event.getPointerCount();
        		// The coordinates of every pointer, not just two, are interleaved as x0, y0, x1,
        		// y1 and so on.
        		float[] coordinates = new float[2 * numFingers];
        		for (int i = 0; i < coordinates.length; i += 2)
        		{
        			coordinates[i] = m_event.getX(i / 2);
        			coordinates[i + 1] = m_event.getY(i / 2);
        		}
        		m_scale = nativePinch(pinchState, coordinates, m_scale);
    		}
        	catch(IllegalArgumentException e)
        	{
    			Log.e("GESTURES", "Error occured");
        	}
    	}
    	
    	// While zooming, every event counts as recognized, even ones that did not change the
    	// pinch, such as a third finger's POINTER_DOWN.
    	if (m_gestureMode == GESTURE_ZOOM)
    	{
    		bRecognized = true;
    		
    	}
    	return bRecognized;
    	
    }
    
    private float spacing(MotionEvent event)
    {
    	// With fewer than two pointers the spacing is 0.
    	if (event.getPointerCount() < 2)
    	{
    		return 0.0f;
    	}
    	float x = 0;
    	float y = 0;
    	try
    	{
	    	x = event.getX(0) - event.getX(1);
	    	y = event.getY(0) - event.getY(1);
    	}
    	catch(IllegalArgumentException e)
    	{
    		Log.e("GESTURES",  "Error occured");
    	}
    	return FloatMath.sqrt(x * x + y * y);
    }
    
    /**
     * Averages the first two pointers' coordinates into point; if a pointer index is invalid, the
     * sums stay 0 and the point becomes (0, 0).
     */
    private void midPoint(PointF point, MotionEvent event)
    {
    	float x = 0;
    	float y = 0;
    	try
    	{
    		x = event.getX(0) + event.getX(1);
    		y = event.getY(0) + event.getY(1);
    	}
    	catch(IllegalArgumentException e)
    	{
    		Log.e("GESTURES",  "Error occured");
    	}
    	point.set(x / 2, y / 2);
    }
    
    /**
     * Native entry points: nativeMotionEvent receives each forwarded touch, nativeSwipe a
     * recognized swipe, and nativePinch a pinch phase, returning the scale to keep.
     */
    private native void nativeMotionEvent(int motionType, float x, float y, boolean buttonDown, boolean cancelled);
    private native void nativeSwipe(final int direction, final float[] coordinates);
    private native float nativePinch(final int pinchState, final float[] coordinates, final float scale);
    private native float nativeGetScale();
}
