/*
 * Robolectric shadow for GLSurfaceView whose holder returns a Surface built on a SurfaceTexture,
 * so code asking the holder for its surface gets an object instead of null.
 */
package com.alneto.particubes.android

import android.graphics.SurfaceTexture
import android.opengl.GLSurfaceView
import android.view.Surface
import android.view.SurfaceHolder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowGLSurfaceView

/** Stands in for the device: the holder hands out a real Surface where Robolectric's gives null. */
@Implements(GLSurfaceView::class)
class ShadowVXGLSurfaceView : ShadowGLSurfaceView() {

	private val _holder = object : FakeSurfaceHolder() {
		// Created once per shadow, so every getSurface call returns the same Surface.
		private val _surface = Surface(SurfaceTexture(0))

		override fun getSurface() = _surface
	}

	@Implementation
	override fun getHolder(): SurfaceHolder = _holder
}
