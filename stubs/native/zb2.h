/* Stand-in for the native face engine/renderer (libzb2): what its files share. No OpenGL, no face library. */
#ifndef ZB2_H
#define ZB2_H

#include <jni.h>
#include <pthread.h>

#define ZB2_FN(name) Java_com_renravex_ZombieBooth2_JNILib_##name
#define ZB2_RES_CLASS "com/renravex/ZombieBooth2/JNIRes"

/* An RGB image (3 bytes a pixel) with the face params: right eye, left eye, mouth as x,y pairs
 * normalised over the image, y up. */
typedef struct {
	int w, h;
	unsigned char *rgb;
	double params[6];
} zb2_face;

/* Engine state. The GL thread, the UI thread and AsyncTask workers all call in: touch it only
 * while holding zb2_lock, and never call back into Java while holding it. */
struct zb2_engine {
	char data_dir[512];	/* FileCommon.sdcardAppDataDir, from initialize */
	char work_dir[512];	/* FileCommon.sdcardAppWorkDir */
	int view_w, view_h;	/* GL view size from init(w,h); 0 while there is no surface */
	double time;		/* animation clock in seconds, advanced by step() */
	int touching;		/* a finger is down on the view */
	double touch_x, touch_y;	/* last touch in view pixels */
	zb2_face edited;	/* image given by nativeUpdateImageForProcess/nativeUpdatefaceInfo */
	zb2_face synth;		/* last synthesized zombie face */
	zb2_face current;	/* the face on show (snapshot, save, video) */
};
extern struct zb2_engine zb2;
extern pthread_mutex_t zb2_lock;
extern JavaVM *zb2_vm;

/* zb2_core.c: JNIRes callbacks. zb2_res_class gives the global ref to JNIRes (found in JNI_OnLoad
 * or on first use inside a JNILib call). zb2_res_call calls a static void JNIRes method; it does
 * nothing while an exception is pending and returns -1 then or when the call throws, else 0. */
jclass zb2_res_class(JNIEnv *env);
int zb2_res_call(JNIEnv *env, const char *name, const char *sig, ...);
/* A load of the current face is done: applies the items switched on, restarts the animation clock
 * and reports the load to JNIRes (caller must not hold zb2_lock). */
void zb2_face_loaded(JNIEnv *env);
/* Copies a Java string into dst as UTF-8 ("" for null), cut to size. */
void zb2_jstring(JNIEnv *env, jstring s, char *dst, size_t size);

/* zb2_face.c */
void zb2_face_set(zb2_face *dst, int w, int h, const unsigned char *rgb, const double *params);
void zb2_face_free(zb2_face *f);
/* Renders the current face with its applied FX items into dst (w*h*3 bytes, RGB), fitted and
 * centred on black, posed at animation time t (seconds; see zb2.time). Takes zb2_lock itself.
 * Returns 0 (dst all black) when there is no current face, else 1. */
int zb2_render_rgb(unsigned char *dst, int w, int h, double t);

/* zb2_items.c. Draws the applied items into rgb; pts are the eyes and mouth in rgb's pixels
 * (y down), r the mark radius in pixels. Caller holds zb2_lock. */
void zb2_items_paint(unsigned char *rgb, int w, int h, const double pts[6], double r);
/* Applies the on/off set to the drawing. Caller holds zb2_lock. */
void zb2_items_apply(void);
/* Reads items/items.txt through the AssetManager, then the stored ownership/on-off (calls Java:
 * caller must not hold zb2_lock). */
void zb2_items_load(JNIEnv *env, jobject asset_manager);

/* zb2_store.c: writes rgb as a JPEG file; returns 0 on success. */
int zb2_write_jpeg(const char *path, const unsigned char *rgb, int w, int h);

/* zb2_video.c: while recording, sends the frame of the current clock (caller must not hold zb2_lock). */
void zb2_video_step(JNIEnv *env);

#endif
