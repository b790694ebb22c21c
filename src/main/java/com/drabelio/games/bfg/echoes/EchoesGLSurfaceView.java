package com.drabelio.games.bfg.echoes;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Touch input and render requests both end up on the GL thread, where the native library is
 * driven. Frames are drawn only when the render timer asks for them.
 */
class EchoesGLSurfaceView extends GLSurfaceView
{
	// Load native library
	static
	{
		// Uses the same load order as InitialActivity. Loading a library that is already loaded in
		// this class loader does nothing.
		System.loadLibrary("webp");
		System.loadLibrary("EchoesAndroid");
	}
	
	// Native methods implemented by the 'EchoesAndroid' native library,
	
	// Used to get the framerate from native layer
	private native int nativeGetFramerate();
	// Used to pause the game from inside the GLSurfaceView
	private native void nativePause();
	// Used to resume the game from inside the GLSurfaceView
	private native void nativeResume();
	
	
	private Timer m_timer;
	
	// Renderer
	private EchoesRenderer m_Renderer;
	
	// This is the monitor used to synchronize the pause/resume native methods
	private Object m_monitor = new Object();
    
    public EchoesGLSurfaceView(Context context)
    {
        super(context);
        // Ask for an RGBA 8888 Surface with no Depth Buffer
        // but 8 bits of Stencil Buffer
        setEGLConfigChooser(8, 8, 8, 8, 0, 8);
        m_Renderer = new EchoesRenderer();
        setRenderer(m_Renderer);
        // Translucent format goes with the 8-bit alpha channel requested above.
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        
        // This makes the GLSurfaceView.Renderer.onDrawFrame() to be called
        // only when explicit request made with GLSurfaceView.requestRender()
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        
        Log.d("EchoesGLSurfaceView", "Constructor RET");
        
        // Logs focus changes
        setOnFocusChangeListener(new View.OnFocusChangeListener() 
        {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				Log.d("FOCUS", "Focus changed to: " + hasFocus);	
			}
		});
    }
    
    @Override
    public void onPause()
    {
		Log.d("EchoesGLSurfaceView", "onPause()");
		// The timer is stopped first so that no requestRender() arrives while the GL thread is
		// pausing.
		if (m_timer != null)
		{
			m_timer.cancel();
			m_timer = null;
		}
		// The monitor is held before queueing. The runnable's notifyAll() then cannot run until
		// wait() releases the monitor, so the notification is never lost.
		synchronized(m_monitor)
		{
			// Pauses the native layer
			queueEvent(new Runnable()
			{
				public void run()
				{
					nativePause();
					synchronized(m_monitor)
					{
						m_monitor.notifyAll();
					}
				}
			});
			
			try
			{
				// Blocks the UI thread until nativePause() has run on the GL thread. An interrupt
				// just ends the wait.
				m_monitor.wait();
			}
			catch (InterruptedException e)
			{

			}
		}
		
		// Runs only after the native pause, because super.onPause() pauses the GL thread that
		// executes queued events.
		super.onPause();
    }
    
    @Override
    public void onResume()
    {
    	Log.d("EchoesGLSurfaceView", "onResume()");
    	
    	// A framerate of 0 starts no timer. In RENDERMODE_WHEN_DIRTY, frames are then drawn only
    	// on other render requests.
    	int framerate = nativeGetFramerate();
    	if (framerate != 0)
    	{
    		setRenderTimer(framerate);
    	}
    	synchronized(m_monitor)
    	{
    		// Resumes the game in native layer
    		queueEvent(new Runnable() 
    		{
				
				public void run() 
				{
					nativeResume();
					synchronized (m_monitor) 
					{
						m_monitor.notifyAll();
					}
				}
			});
    		try
    		{
    			m_monitor.wait();
    		}
    		catch(InterruptedException e)
    		{
    			
    		}
    	}
    	super.onResume();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
    	if (MotionEventProcessor.isSupportedEvent(e))
    	{
    		// Queued so that gesture state and native calls run on the GL thread. Every event is
    		// consumed, including unsupported ones.
    		queueEvent(new MotionEventProcessor(e));
    	}
    	return true;
    }
    
    private void setRenderTimer(final int framerate)
    {
    	// Cancelling the old timer keeps repeated onResume() calls from stacking timers.
    	if (m_timer != null)
    	{
    		m_timer.cancel();
    	}
    	m_timer = new Timer();
    	// The period is 1000 / framerate ms in integer math, so framerate must be 1..1000. For
    	// example, 30 gives 33 ms, about 30.3 frames per second.
    	m_timer.scheduleAtFixedRate(new TimerTask()
    	{
			@Override
			public void run() 
			{
				requestRender();
			}
		}, 0, 1000 / framerate);
    }
    
}
