/*
 * Adapts GLSurfaceView's renderer callbacks to three injected functions on the GL thread: surface
 * creation calls didLaunch, each frame calls tick, and each surface change calls didResize.
 */
package com.alneto.particubes.android

import android.opengl.GLSurfaceView
import android.util.Log

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class VXGLRenderer(private val didLaunch: () -> Unit,
				   private val tick: () -> Unit,
				   private val didResize: (width: Int, height: Int, fullscreen: Boolean) -> Unit) : GLSurfaceView.Renderer {

	override fun onSurfaceCreated(unused: GL10, config: EGLConfig) {
		Log.d("VXGLRenderer", "onSurfaceCreated")
		didLaunch()
	}

	override fun onDrawFrame(unused: GL10) {
		tick()
	}

	override fun onSurfaceChanged(unused: GL10, width: Int, height: Int) {
		Log.d("VXGLRenderer", "onSurfaceChanged ${width}x${height}")
		// The fullscreen flag is always false here, so the receiver's size-change check applies.
		didResize(width, height, false)
	}

}
