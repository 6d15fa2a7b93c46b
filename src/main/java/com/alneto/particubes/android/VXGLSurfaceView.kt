/*
 * Hosts an OpenGL ES 3 surface that renders continuously and forwards its lifecycle, size,
 * display-cutout insets, touches and key presses to native functions. The renderer built in init
 * calls back into the Internal methods on the GL thread. Surface creation reports the surface,
 * size and insets, and each frame runs the optional tick listener and then the native render. Size
 * changes are reported only when the size differs. Insets are stored in pixels and divided by
 * display density before they reach native code. Touches are tracked per pointer id with y flipped
 * against the current height, and at most two pointers are followed at once.
 */
package com.alneto.particubes.android

import android.content.Context
import android.opengl.GLSurfaceView
import android.renderscript.Float2
import android.text.InputType
import android.util.AttributeSet
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection

import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class VXGLSurfaceView(context: Context, attrs: AttributeSet) : GLSurfaceView(context, attrs),
	OnApplyWindowInsetsListener, View.OnKeyListener {

	private val _renderer: VXGLRenderer
	/**
	 * Last flipped position per pointer id, used to compute deltas and capped at two tracked
	 * pointers.
	 */
	private val _touchPosMap: MutableMap<Int, Float2> = mutableMapOf()

	private var _filesDir: String? = null
	/**
	 * Last size reported to native code; didResizeInternal compares against it, and the touch y
	 * flip uses the height.
	 */
	private var _currentWidth = 0
	private var _currentHeight = 0
	/**
	 * Safe insets from the display cutout, in pixels; all zero when there is no cutout.
	 */
	private var _topInset = 0f
	private var _bottomInset = 0f
	private var _leftInset = 0f
	private var _rightInset = 0f
	private var _actionBarShown = false
	/**
	 * Optional callback run on the GL thread before each native render.
	 */
	private var _onTick: (() -> Unit)? = null

	init {
		Log.d("VXGLSurfaceView", "create context")

		setEGLContextClientVersion(3)

		// Asks to keep the EGL context across pauses so native GL resources need not be rebuilt,
		// where the device allows it.
		setPreserveEGLContextOnPause(true)

		val renderer = VXGLRenderer(
			{ didFinishLaunchingInternal() },
			{ tickInternal() },
			{ width, height, fullScreen -> didResizeInternal(width, height, fullScreen) })
		setRenderer(renderer)
		_renderer = renderer

		// Frames are drawn back to back rather than on request, so tick runs every frame.
		renderMode = RENDERMODE_CONTINUOUSLY

		val metrics = this.resources.displayMetrics
		Log.d("VXGLSurfaceView", "Screen physical dpi: ${metrics.xdpi}x${metrics.ydpi}")

		ViewCompat.setOnApplyWindowInsetsListener(this, this)

		setFocusable(true)
		setFocusableInTouchMode(true)
		setOnKeyListener(this)
	}

	override fun onCreateInputConnection(outAttrs: EditorInfo?): InputConnection? {
		// The false argument makes this a non-full-editor connection, so typed text reaches the
		// view as key events handled by onKey.
		val outConnection = BaseInputConnection(this, false)

		outAttrs?.let {
			// No extract UI, so the keyboard does not open its own full-screen text field, for
			// example in landscape.
			it.imeOptions = it.imeOptions or EditorInfo.IME_FLAG_NO_EXTRACT_UI
			// Text with no suggestions and a visible-password variation, so the keyboard does not autocorrect
			it.inputType = it.inputType or InputType.TYPE_CLASS_TEXT or
				InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
				InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
		}

		return outConnection
	}

	/// 
	/// MARK: - Renderer calls -
	///

	internal fun didFinishLaunchingInternal() {
		// Example: with density 2.0, a 96 px top inset is passed as 48.
		val density = this.resources.displayMetrics.density
		val topInsetDp = this._topInset / density
		val bottomInsetDp = this._bottomInset / density
		val leftInsetDp = this._leftInset / density
		val rightInsetDp = this._rightInset / density
		val surface = this.holder.surface
		this.didFinishLaunching(
			surface, this.width, this.height,
			topInsetDp, bottomInsetDp, leftInsetDp, rightInsetDp, density
		)
	}

	internal fun tickInternal() {
		// The tick listener runs before the native render of the same frame.
		this._onTick?.invoke()
		this.render()
	}

	internal fun didResizeInternal(width: Int, height: Int, fullscreen: Boolean) {
		val pixelsPerPoint = this.resources.displayMetrics.density
		// Fullscreen bypasses the size check, so changed insets reach native code at an unchanged
		// size; for example, 1080x2340 reported twice is dropped unless fullscreen is true.
		if (fullscreen || (this._currentWidth != width || this._currentHeight != height)) {
			this._currentWidth = width
			this._currentHeight = height
			this.didResize(
				width, height, pixelsPerPoint, this._topInset / pixelsPerPoint,
				this._bottomInset / pixelsPerPoint, this._leftInset / pixelsPerPoint, this._rightInset / pixelsPerPoint
			)
		}
	}

	/// 
	/// MARK: - Touch -
	///

	private fun postTouchEventToC(id: Int, x: Float, y: Float, state: Int, move: Boolean, ended: Boolean) {
		// compute delta
		val yFlipped = this._currentHeight - y // flip y
		// With height 2000, a touch at y 500 becomes 1500. A pointer's first event has no stored
		// position, so its delta is (0,0); stored (100,1500) followed by (110,1490) gives
		// (10,-10).
		val prevPosition: Float2? = this._touchPosMap[id]
		val delta = if (prevPosition != null) {
			Float2(x - prevPosition.x, yFlipped - prevPosition.y)
		} else {
			Float2(0f, 0f)
		}
		// The end is posted even for a pointer that was never tracked, after its entry is removed.
		if (ended) {
			// Remove
			this._touchPosMap.remove(id)
			this.postTouchEvent(id, x, yFlipped, delta.x, delta.y, state, move)
		} else {
			// A new pointer is accepted only while fewer than two are tracked, so a third finger's
			// events are dropped until one lifts, while known pointers keep updating.
			if (this._touchPosMap.size < 2 || this._touchPosMap.containsKey(id)) {
				// Insert in Map / Update
				this._touchPosMap[id] = Float2(x, yFlipped)
				this.postTouchEvent(id, x, yFlipped, delta.x, delta.y, state, move)
			} else {
				// Ignore event, already two touches.
			}
		}
	}

	override fun onTouchEvent(event: MotionEvent?): Boolean {

		event?.let { ev ->

			val action = ev.getActionMasked()
			val index = ev.getActionIndex()
			var mustIgnore = false

			if (action == MotionEvent.ACTION_MOVE) {
				// A move event carries every pointer, so each one is posted with state 0 and move
				// true; a third pointer is filtered in postTouchEventToC.
				for (i in 0 until ev.getPointerCount()) {
					val id = ev.getPointerId(i)
					val x = ev.getX(i)
					val y = ev.getY(i)
					this.postTouchEventToC(id, x, y, 0, true, false)
				}
			} else {
				// For down and up only the pointer at the action index changed.
				val id = ev.getPointerId(index)
				val x = ev.getX(index)
				val y = ev.getY(index)
				val state: Int
				var ended = false

				// The state codes follow the note on postTouchEvent: 1 began, 2 ended, 3
				// cancelled.
				when (action) {
					MotionEvent.ACTION_DOWN -> {
						state = 1
					}
					MotionEvent.ACTION_POINTER_DOWN -> {
						state = 1
					}
					MotionEvent.ACTION_UP -> {
						ended = true
						state = 2
					}
					MotionEvent.ACTION_POINTER_UP -> {
						ended = true
						state = 2
					}
					MotionEvent.ACTION_CANCEL -> {
						// A cancel ends the whole gesture, so every other pointer is cancelled too.
						for (i in 0 until ev.getPointerCount()) {
							if (i != index) this.postTouchEventToC(ev.getPointerId(i), ev.getX(i), ev.getY(i), 3, false, true)
						}
						ended = true
						state = 3
					}
					else -> {
						// Any other action, such as a hover, is logged and not posted.
						Log.d("ParticubesTouch", "skipped")
						state = 0
						// unsupported
						mustIgnore = true
					}
				}

				if (!mustIgnore) {
					this.postTouchEventToC(id, x, y, state, false, ended)
				}
			}
		}

		// The event is always consumed, including a null one, so the view keeps receiving the rest
		// of the gesture.
		return true
	}

	///
	/// MARK: - Inset Handling -
	///

	override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {

		Log.d("VXGLSurfaceView", "onApplyWindowInsets")

		// The listener is registered in init only for this view.
		if (v != this) {
			Log.e("VXGLSurfaceView", "[onApplyWindowInsets] This should not happen")
			return WindowInsetsCompat(null)
		}

		val previousTop = this._topInset
		val previousBottom = this._bottomInset
		val previousLeft = this._leftInset
		val previousRight = this._rightInset

		val displayCutout = insets.displayCutout

		val systemInsets: androidx.core.graphics.Insets
		if (this._actionBarShown) {
			systemInsets = insets.systemWindowInsets
		}

		// Only the cutout's safe insets are kept; with no cutout, all four become zero.
		this._topInset = displayCutout?.safeInsetTop?.toFloat() ?: 0f
		this._bottomInset = displayCutout?.safeInsetBottom?.toFloat() ?: 0f
		this._leftInset = displayCutout?.safeInsetLeft?.toFloat() ?: 0f
		this._rightInset = displayCutout?.safeInsetRight?.toFloat() ?: 0f

		// The native side is told again only when some inset changed, reusing the last known size,
		// on the GL thread, which renders and owns the size fields.
		if (previousTop != this._topInset ||
			previousBottom != this._bottomInset ||
			previousLeft != this._leftInset ||
			previousRight != this._rightInset) {
			// Fullscreen true forces didResizeInternal past its size check.
			this.queueEvent { this.didResizeInternal(this._currentWidth, this._currentHeight, true) }
		}

		// The insets are returned as received, so they are passed on unchanged.
		return insets
	}

	fun setOnTickListener(value: () -> Unit) {
		this._onTick = value
	}

	fun setFilesDir(value: String) {
		this._filesDir = value
	}

	fun setActionBarShown(value: Boolean) {
		this._actionBarShown = value
	}

	override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
		event?.let {
			// The character comes from the key and the current meta state, such as shift, and is
			// zero for keys without one.
			val unicodeChar = it.getUnicodeChar(it.getMetaState())
			when (it.getAction()) {
				KeyEvent.ACTION_DOWN -> {
					// State 0 marks a press and 1 a release; modifiers are always passed as 0.
					this.postKeyboardInput(unicodeChar, keyCode, 0, 0)
					return true
				}
				KeyEvent.ACTION_UP -> {
					this.postKeyboardInput(unicodeChar, keyCode, 0, 1)
					return true
				}
			}
		}
		// Any other action and any null event are left to the default handling.
		return false
	}

	/// 
	/// MARK: - Native functions -
	///

	private external fun didFinishLaunching(
		surface: Surface, width: Int, height: Int, topInset: Float,
		bottomInset: Float, leftInset: Float, rightInset: Float, pixelDensity: Float
	)

	private external fun didResize(
		width: Int, height: Int, pixelsPerPoint: Float,
		topInset: Float, bottomInset: Float, leftInset: Float, rightInset: Float
	)

	private external fun postTouchEvent(
		id: Int, x: Float, y: Float, dx: Float, dy: Float,
		state: Int, move: Boolean
	) // state 1: began, 2 ended, 3 cancelled

	private external fun postCharEvent(unicode: Int)

	private external fun postKeyEvent(key: Int, modifiers: Int, state: Int)

	private external fun postKeyboardInput(charcode: Int, key: Int, modifiers: Int, state: Int)

	private external fun render()
}
