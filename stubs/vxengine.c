/*
 * Stand-in for the native engine library (libvxengine), which is not rebuilt here.
 * It holds only the JNI entry points that VXGLSurfaceView calls, and each one reports
 * the call and its arguments through android.util.Log under the tag "VXEngine".
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define ENTRY(name) JNIEXPORT void JNICALL Java_com_alneto_particubes_android_VXGLSurfaceView_##name

static void report(JNIEnv *env, const char *format, ...) {
	char message[160];
	va_list args;
	va_start(args, format);
	vsnprintf(message, sizeof message, format, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "VXEngine"), (*env)->NewStringUTF(env, message));
}

ENTRY(didFinishLaunching)(JNIEnv *env, jobject view, jobject surface, jint width, jint height,
		jfloat top, jfloat bottom, jfloat left, jfloat right, jfloat density) {
	report(env, "didFinishLaunching surface=%d %dx%d insets=%g,%g,%g,%g density=%g",
		surface != NULL, width, height, top, bottom, left, right, density);
}

ENTRY(didResize)(JNIEnv *env, jobject view, jint width, jint height, jfloat pixelsPerPoint,
		jfloat top, jfloat bottom, jfloat left, jfloat right) {
	report(env, "didResize %dx%d ppp=%g insets=%g,%g,%g,%g",
		width, height, pixelsPerPoint, top, bottom, left, right);
}

ENTRY(postTouchEvent)(JNIEnv *env, jobject view, jint id, jfloat x, jfloat y, jfloat dx, jfloat dy,
		jint state, jboolean move) {
	report(env, "postTouchEvent id=%d pos=%g,%g delta=%g,%g state=%d move=%d",
		id, x, y, dx, dy, state, move);
}

ENTRY(postKeyboardInput)(JNIEnv *env, jobject view, jint charcode, jint key, jint modifiers, jint state) {
	report(env, "postKeyboardInput char=%d key=%d modifiers=%d state=%d",
		charcode, key, modifiers, state);
}

ENTRY(render)(JNIEnv *env, jobject view) {
	report(env, "render");
}
