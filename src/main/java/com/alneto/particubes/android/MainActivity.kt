/*
 * Hosts the engine's GL view: the companion loads the native vxengine library once, before any
 * instance exists, and onCreate hands the view the files path and whether the action bar shows.
 */
package com.alneto.particubes.android

import android.app.Activity
import android.os.Bundle

class MainActivity : Activity() {

	private lateinit var _surfaceView: VXGLSurfaceView

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_main)
		_surfaceView = findViewById<VXGLSurfaceView>(R.id.surface_view)!!
		_surfaceView.setFilesDir(filesDir.absolutePath)
		_surfaceView.setActionBarShown(actionBar?.isShowing == true)
	}

	override fun onPause() {
		super.onPause()
		_surfaceView.onPause()
	}

	override fun onResume() {
		super.onResume()
		_surfaceView.onResume()
	}

	companion object {
		init {
			System.loadLibrary("vxengine")
		}
	}
}
