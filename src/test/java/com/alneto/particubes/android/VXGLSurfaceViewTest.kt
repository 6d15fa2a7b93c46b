package com.alneto.particubes.android

import android.graphics.Rect
import android.opengl.GLSurfaceView
import android.text.InputType
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.core.view.DisplayCutoutCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.lang.reflect.Proxy
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** Starts the app and plays the GL thread's part; the engine stand-in logs what it is handed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xxhdpi")
class VXGLSurfaceViewTest {

	/**
	 * A fresh activity is built for each test, because JUnit creates a new instance of the class
	 * per test method.
	 */
	private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
	private val view = activity.findViewById<VXGLSurfaceView>(R.id.surface_view)!!
	/**
	 * GLSurfaceView keeps its renderer in a private field, read here by reflection so the tests
	 * can call onSurfaceCreated, onSurfaceChanged and onDrawFrame themselves.
	 */
	private val renderer = GLSurfaceView::class.java.getDeclaredField("mRenderer")
		.apply { isAccessible = true }.get(view) as GLSurfaceView.Renderer
	/**
	 * Every GL10 call on this proxy does nothing and returns null; the tests only need some object
	 * to pass to the renderer.
	 */
	private val gl = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10

	private fun engine() = ShadowLog.getLogsForTag("VXEngine").map { it.msg }

	/** Each pointer is given as its id, x and y. */
	private fun touch(action: Int, vararg pointers: Float): Boolean {
		// Three floats per pointer; one or two trailing extras are dropped by the integer
		// division.
		val count = pointers.size / 3
		val properties = Array(count) { i -> MotionEvent.PointerProperties().apply { id = pointers[3 * i].toInt() } }
		val coords = Array(count) { i -> MotionEvent.PointerCoords().apply { x = pointers[3 * i + 1]; y = pointers[3 * i + 2] } }
		return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
	}

	@Test
	fun launchSendsSizeAndDensityAndEachFrameTicksBeforeRender() {
		assertSame(view, activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
		view.setOnTickListener { Log.d("VXEngine", "tick") }
		renderer.onSurfaceCreated(gl, object : EGLConfig() {})
		renderer.onDrawFrame(gl)
		// The surface count is 1 because the shadow holder returns a surface, insets start at
		// zero, and the tick listener runs before render within one frame.
		assertEquals(listOf("didFinishLaunching surface=1 ${view.width}x${view.height} insets=0,0,0,0 density=3", "tick", "render"), engine())
	}

	@Test
	fun resizeIsSentOnlyWhenTheSizeChanges() {
		renderer.onSurfaceChanged(gl, 640, 480)
		renderer.onSurfaceChanged(gl, 640, 480)
		renderer.onSurfaceChanged(gl, 480, 640)
		// The repeated 640x480 call logs nothing; every resize is reported with density 3 as ppp.
		assertEquals(listOf("didResize 640x480 ppp=3 insets=0,0,0,0", "didResize 480x640 ppp=3 insets=0,0,0,0"), engine())
	}

	@Test
	fun cutoutInsetsAreSentInDpWithTheLastSizeWhenTheyChangeOnTheGlThread() {
		renderer.onSurfaceChanged(gl, 640, 480)
		val glBusy = CountDownLatch(1)
		// Blocks the GL thread's queue so the insets below are applied while it is busy; the check
		// that follows shows nothing reaches the engine until it is released.
		view.queueEvent { glBusy.await(10, TimeUnit.SECONDS) }
		val insets = WindowInsetsCompat.Builder().setDisplayCutout(DisplayCutoutCompat(Rect(6, 96, 12, 48), null)).build()
		ViewCompat.dispatchApplyWindowInsets(view, insets)
		ViewCompat.dispatchApplyWindowInsets(view, insets)
		assertEquals(listOf("didResize 640x480 ppp=3 insets=0,0,0,0"), engine())
		glBusy.countDown()
		val glDone = CountDownLatch(1)
		view.queueEvent { glDone.countDown() }
		assertTrue(glDone.await(10, TimeUnit.SECONDS))
		// The cutout rect is 6,96,12,48 pixels as left, top, right, bottom; divided by 3 it
		// becomes top 32, bottom 16, left 2, right 4, sent once with the last 640x480 size despite
		// two dispatches.
		assertEquals(listOf("didResize 640x480 ppp=3 insets=0,0,0,0", "didResize 640x480 ppp=3 insets=32,16,2,4"), engine())
	}

	@Test
	fun touchesAreFlippedWithDeltasAndAtMostTwoTracked() {
		renderer.onSurfaceChanged(gl, 100, 200)
		ShadowLog.clear()
		val results = listOf(
			touch(MotionEvent.ACTION_DOWN, 0f, 10f, 50f),
			touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl ACTION_POINTER_INDEX_SHIFT), 0f, 10f, 50f, 1f, 30f, 60f),
			touch(MotionEvent.ACTION_POINTER_DOWN or (2 shl ACTION_POINTER_INDEX_SHIFT), 0f, 10f, 50f, 1f, 30f, 60f, 2f, 50f, 70f),
			touch(MotionEvent.ACTION_MOVE, 0f, 15f, 40f, 1f, 30f, 60f, 2f, 55f, 70f),
			touch(MotionEvent.ACTION_POINTER_UP, 0f, 15f, 40f, 1f, 30f, 60f, 2f, 55f, 70f),
			touch(MotionEvent.ACTION_MOVE, 1f, 30f, 60f, 2f, 55f, 70f),
			touch(MotionEvent.ACTION_CANCEL, 1f, 30f, 60f, 2f, 55f, 70f),
			touch(MotionEvent.ACTION_OUTSIDE, 2f, 55f, 70f))
		// Every action, including cancel and outside, is consumed.
		assertEquals(List(results.size) { true }, results)
		// With height 200, y is flipped: 50 becomes 150, and moving from 50 to 40 gives 160 with a
		// delta of 10. The third pointer is not reported on its down and appears only after
		// pointer 0 lifts.
		assertEquals(listOf(
			"postTouchEvent id=0 pos=10,150 delta=0,0 state=1 move=0",
			"postTouchEvent id=1 pos=30,140 delta=0,0 state=1 move=0",
			"postTouchEvent id=0 pos=15,160 delta=5,10 state=0 move=1",
			"postTouchEvent id=1 pos=30,140 delta=0,0 state=0 move=1",
			"postTouchEvent id=0 pos=15,160 delta=0,0 state=2 move=0",
			"postTouchEvent id=1 pos=30,140 delta=0,0 state=0 move=1",
			"postTouchEvent id=2 pos=55,130 delta=0,0 state=0 move=1",
			"postTouchEvent id=2 pos=55,130 delta=0,0 state=3 move=0",
			"postTouchEvent id=1 pos=30,140 delta=0,0 state=3 move=0"), engine())
	}

	@Test
	fun keysSendTheirCharacterAndStateAndOtherActionsAreNotConsumed() {
		assertTrue(view.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_SHIFT_ON)))
		assertTrue(view.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)))
		// ACTION_MULTIPLE is not consumed and sends nothing.
		assertFalse(view.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A, 2)))
		// Shift held on the down gives char 65 and the plain up gives 97; key 29 is KEYCODE_A, and
		// modifiers stay 0.
		assertEquals(listOf(
			"postKeyboardInput char=65 key=29 modifiers=0 state=0",
			"postKeyboardInput char=97 key=29 modifiers=0 state=1"), engine())
	}

	@Test
	fun keyboardHasNoExtractUiNorSuggestions() {
		val info = EditorInfo()
		view.onCreateInputConnection(info)
		// Exactly the no-extract flag is set, so the keyboard does not use a full-screen extract
		// editor.
		assertEquals(EditorInfo.IME_FLAG_NO_EXTRACT_UI, info.imeOptions)
		assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, info.inputType)
	}
}
