/* Stand-in for the native face engine/renderer: library set-up, JNIRes callbacks, start-up and GL entry points. */
#include <stdarg.h>
#include <stdio.h>
#include "zb2.h"

struct zb2_engine zb2;
pthread_mutex_t zb2_lock = PTHREAD_MUTEX_INITIALIZER;
JavaVM *zb2_vm;
static jclass res_class;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	zb2_vm = vm;
	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
		return JNI_ERR;
	/* FindClass here uses JNILib's class loader; a missing JNIRes is looked up again on first use */
	if (!zb2_res_class(env))
		(*env)->ExceptionClear(env);
	return JNI_VERSION_1_6;
}

jclass zb2_res_class(JNIEnv *env)
{
	jclass c;
	pthread_mutex_lock(&zb2_lock);
	if (!res_class && (c = (*env)->FindClass(env, ZB2_RES_CLASS)) != NULL) {
		res_class = (*env)->NewGlobalRef(env, c);
		(*env)->DeleteLocalRef(env, c);
	}
	c = res_class;
	pthread_mutex_unlock(&zb2_lock);
	return c;
}

int zb2_res_call(JNIEnv *env, const char *name, const char *sig, ...)
{
	jclass c;
	jmethodID m;
	va_list ap;

	if ((*env)->ExceptionCheck(env) || !(c = zb2_res_class(env)))
		return -1;
	if (!(m = (*env)->GetStaticMethodID(env, c, name, sig)))
		return -1;
	va_start(ap, sig);
	(*env)->CallStaticVoidMethodV(env, c, m, ap);
	va_end(ap);
	return (*env)->ExceptionCheck(env) ? -1 : 0;
}

void zb2_jstring(JNIEnv *env, jstring s, char *dst, size_t size)
{
	const char *p;
	dst[0] = '\0';
	if (s && (p = (*env)->GetStringUTFChars(env, s, NULL))) {
		snprintf(dst, size, "%s", p);
		(*env)->ReleaseStringUTFChars(env, s, p);
	}
}

/* The face detector's cascade/tracker files and the default mesh are not used. */
JNIEXPORT void JNICALL ZB2_FN(nativeCreateObject)(JNIEnv *env, jclass cls, jstring face, jstring eye,
	jstring mouth, jstring nose, jstring tracker, jint zero, jint vertNum, jdoubleArray x,
	jdoubleArray y, jdoubleArray z, jint indexNum, jintArray indexes)
{
}

JNIEXPORT void JNICALL ZB2_FN(initialize)(JNIEnv *env, jclass cls, jobject am, jstring dataPath,
	jstring cachePath, jint issm, jint isAu)
{
	char data[512], work[512];
	zb2_jstring(env, dataPath, data, sizeof data);
	zb2_jstring(env, cachePath, work, sizeof work);
	pthread_mutex_lock(&zb2_lock);
	snprintf(zb2.data_dir, sizeof zb2.data_dir, "%s", data);
	snprintf(zb2.work_dir, sizeof zb2.work_dir, "%s", work);
	pthread_mutex_unlock(&zb2_lock);
	zb2_items_load(env, am);
	zb2_res_call(env, "setInitializeProgress", "(D)V", 1.0);
}

/* Synthesis needs no model files here. */
JNIEXPORT void JNICALL ZB2_FN(initSynth)(JNIEnv *env, jclass cls, jstring dir)
{
}

/* Item state is stored as it changes, so there is nothing left to save. */
JNIEXPORT void JNICALL ZB2_FN(applicationWillBeTerminated)(JNIEnv *env, jclass cls)
{
}

/* The surface is gone until the next init(w,h). */
JNIEXPORT void JNICALL ZB2_FN(glWillBeTerminated)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&zb2_lock);
	zb2.view_w = zb2.view_h = 0;
	zb2.touching = 0;
	pthread_mutex_unlock(&zb2_lock);
}

JNIEXPORT void JNICALL ZB2_FN(init)(JNIEnv *env, jclass cls, jint w, jint h)
{
	pthread_mutex_lock(&zb2_lock);
	zb2.view_w = w;
	zb2.view_h = h;
	pthread_mutex_unlock(&zb2_lock);
}

JNIEXPORT void JNICALL ZB2_FN(step)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&zb2_lock);
	zb2.time += 1.0 / 30;
	pthread_mutex_unlock(&zb2_lock);
	zb2_video_step(env);
}

/* action as MotionEvent: 0 down, 1 up, 2 move, 3 cancel. The face leans towards a held finger. */
JNIEXPORT void JNICALL ZB2_FN(setTouchState)(JNIEnv *env, jclass cls, jint action, jdouble x, jdouble y)
{
	pthread_mutex_lock(&zb2_lock);
	zb2.touching = (action == 0 || action == 2);
	zb2.touch_x = x;
	zb2.touch_y = y;
	pthread_mutex_unlock(&zb2_lock);
}

JNIEXPORT void JNICALL ZB2_FN(stepWithTouchState)(JNIEnv *env, jclass cls, jint action, jdouble x, jdouble y)
{
	ZB2_FN(setTouchState)(env, cls, action, x, y);
	ZB2_FN(step)(env, cls);
}

void zb2_face_loaded(JNIEnv *env)
{
	pthread_mutex_lock(&zb2_lock);
	zb2_items_apply();
	zb2.time = 0;
	pthread_mutex_unlock(&zb2_lock);
	zb2_res_call(env, "setLoadDataProgress", "(D)V", 0.5);
	zb2_res_call(env, "setLoadDataProgress", "(D)V", 1.0);
}

/* Takes the last synthesized face as the current one, with the items switched on. */
JNIEXPORT void JNICALL ZB2_FN(initWithSynthesizedData)(JNIEnv *env, jclass cls, jint w, jint h, jint origin)
{
	pthread_mutex_lock(&zb2_lock);
	if (zb2.synth.rgb)
		zb2_face_set(&zb2.current, zb2.synth.w, zb2.synth.h, zb2.synth.rgb, zb2.synth.params);
	pthread_mutex_unlock(&zb2_lock);
	zb2_face_loaded(env);
}
