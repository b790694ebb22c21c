/*
 * Passes the GLSurfaceView render-thread callbacks to native code: surface creation runs
 * nativeInit, size changes pass the new width and height, and each frame draw runs nativeRender.
 */
package com.drabelio.games.bfg.echoes;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class EchoesRenderer implements GLSurfaceView.Renderer 
{	
	// Native methods implemented by the 'EchoesAndroid' native library
	
	private native void nativeInit();
    private native void nativeResize(int w, int h);
    private native void nativeRender();
    private native void nativeUninit();
    
    
    /**
     * Both flags are static, so they are shared across renderer instances; onSurfaceCreated sets
     * isInitialized after nativeInit and, if shouldShowLogo is set, clears it and calls
     * EchoesActivity.nativeDisplayLogo exactly once.
     */
    public static Boolean shouldShowLogo = false;
    public static Boolean isInitialized = false;

    public void onSurfaceCreated(GL10 gl, EGLConfig config) 
    {
    	Log.d("EchoesRenderer", "onSurfaceCreated()");
    	nativeInit();
    	isInitialized = true;
    	if (shouldShowLogo)
    	{
    		shouldShowLogo = false;
    		EchoesActivity.nativeDisplayLogo();
    	}
    }

    public void onSurfaceChanged(GL10 gl, int w, int h) 
    {
    	Log.d("EchoesRenderer", String.format("onSurfaceChanged() -> w: %d; h: %d", w, h));
    	nativeResize(w, h);
    }

    public void onDrawFrame(GL10 gl) 
    {
    	nativeRender();
    }
}
