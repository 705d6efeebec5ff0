/* Stand-in for the native face engine/renderer: snapshots, saved faces in the data dir, and JPEG writing. */
#include <setjmp.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jpeglib.h>
#include "zb2.h"

#define SNAPSHOT_FILE "zb2_snapshot.jpg"
#define TEXTURE_SUFFIX "_texture.data"
#define THUMB_SUFFIX "_thumb.jpg"
#define THUMB_SIZE 160

struct jpeg_failure {
	struct jpeg_error_mgr mgr;
	jmp_buf jump;
};

/* libjpeg would end the process on an error: return to zb2_write_jpeg instead. */
static void jpeg_failed(j_common_ptr c)
{
	longjmp(((struct jpeg_failure *)c->err)->jump, 1);
}

int zb2_write_jpeg(const char *path, const unsigned char *rgb, int w, int h)
{
	struct jpeg_compress_struct c;
	struct jpeg_failure err;
	JSAMPROW row;
	FILE *f = fopen(path, "wb");

	if (!f)
		return -1;
	c.err = jpeg_std_error(&err.mgr);
	err.mgr.error_exit = jpeg_failed;
	if (setjmp(err.jump)) {
		jpeg_destroy_compress(&c);
		fclose(f);
		remove(path);
		return -1;
	}
	jpeg_create_compress(&c);
	jpeg_stdio_dest(&c, f);
	c.image_width = w;
	c.image_height = h;
	c.input_components = 3;
	c.in_color_space = JCS_RGB;
	jpeg_set_defaults(&c);
	jpeg_set_quality(&c, 90, TRUE);
	jpeg_start_compress(&c, TRUE);
	while (c.next_scanline < c.image_height) {
		row = (JSAMPROW)(rgb + (size_t)c.next_scanline * w * 3);
		jpeg_write_scanlines(&c, &row, 1);
	}
	jpeg_finish_compress(&c);
	jpeg_destroy_compress(&c);
	return fclose(f) == 0 ? 0 : -1;
}

static int render_jpeg(const char *path, int w, int h, double t)
{
	unsigned char *rgb = malloc((size_t)w * h * 3);
	int ok = rgb && zb2_render_rgb(rgb, w, h, t) && zb2_write_jpeg(path, rgb, w, h) == 0;
	free(rgb);
	return ok ? 0 : -1;
}

/* <data dir>/<name><suffix> */
static void data_path(char *path, size_t size, const char *name, const char *suffix)
{
	pthread_mutex_lock(&zb2_lock);
	snprintf(path, size, "%s/%s%s", zb2.data_dir, name, suffix);
	pthread_mutex_unlock(&zb2_lock);
}

/* Renders the current zombie at the view's size (the face's without a view) into
 * <dir>/zb2_snapshot.jpg and passes its path (null on failure) to JNIRes.snapShotDoneWithPath. */
JNIEXPORT void JNICALL ZB2_FN(takeSnapshot)(JNIEnv *env, jclass cls, jstring dirName)
{
	char dir[512], path[600];
	int w, h;
	double t;

	zb2_jstring(env, dirName, dir, sizeof dir);
	snprintf(path, sizeof path, "%s/%s", dir, SNAPSHOT_FILE);
	pthread_mutex_lock(&zb2_lock);
	w = zb2.view_w > 0 ? zb2.view_w : zb2.current.w;
	h = zb2.view_h > 0 ? zb2.view_h : zb2.current.h;
	t = zb2.time;
	pthread_mutex_unlock(&zb2_lock);
	zb2_res_call(env, "snapShotDoneWithPath", "(Ljava/lang/String;)V",
		w > 0 && h > 0 && render_jpeg(path, w, h, t) == 0 ? (*env)->NewStringUTF(env, path) : NULL);
}

/* A face file: int32 width, int32 height, the 6 params (doubles), then the RGB bytes. */
static int save_face(const char *path, const zb2_face *f)
{
	int32_t size[2] = { f->w, f->h };
	FILE *fp = fopen(path, "wb");
	int ok;

	if (!fp)
		return -1;
	ok = fwrite(size, sizeof size, 1, fp) == 1 && fwrite(f->params, sizeof f->params, 1, fp) == 1
		&& fwrite(f->rgb, (size_t)f->w * f->h * 3, 1, fp) == 1;
	return fclose(fp) == 0 && ok ? 0 : -1;
}

static int load_face(const char *path, zb2_face *f)
{
	int32_t size[2];
	FILE *fp = fopen(path, "rb");
	int ok;

	if (!fp)
		return -1;
	ok = fread(size, sizeof size, 1, fp) == 1 && size[0] > 0 && size[1] > 0 && size[0] <= 8192 && size[1] <= 8192
		&& fread(f->params, sizeof f->params, 1, fp) == 1
		&& (f->rgb = malloc((size_t)size[0] * size[1] * 3)) != NULL
		&& fread(f->rgb, (size_t)size[0] * size[1] * 3, 1, fp) == 1;
	fclose(fp);
	if (!ok) {
		zb2_face_free(f);
		return -1;
	}
	f->w = size[0];
	f->h = size[1];
	return 0;
}

/* Saves the current face as <data dir>/<name>_texture.data with its thumbnail <name>_thumb.jpg
 * (the zombie with its items), both written before this returns. */
JNIEXPORT void JNICALL ZB2_FN(renameAndSaveCurrentFaceModel)(JNIEnv *env, jclass cls, jstring faceName)
{
	char name[256], path[800];
	int saved = 0;

	zb2_jstring(env, faceName, name, sizeof name);
	data_path(path, sizeof path, name, TEXTURE_SUFFIX);
	pthread_mutex_lock(&zb2_lock);
	if (zb2.current.rgb)
		saved = save_face(path, &zb2.current) == 0;
	pthread_mutex_unlock(&zb2_lock);
	if (saved) {
		data_path(path, sizeof path, name, THUMB_SUFFIX);
		render_jpeg(path, THUMB_SIZE, THUMB_SIZE, 0);
	}
}

JNIEXPORT void JNICALL ZB2_FN(deleteDataWithName)(JNIEnv *env, jclass cls, jstring faceName)
{
	char name[256], path[800];

	zb2_jstring(env, faceName, name, sizeof name);
	data_path(path, sizeof path, name, TEXTURE_SUFFIX);
	remove(path);
	data_path(path, sizeof path, name, THUMB_SUFFIX);
	remove(path);
}

/* filePath = <data dir>/<name>: loads that saved face as the current one; null keeps the current
 * face. Either way the items switched on are applied and the load is reported done. */
JNIEXPORT void JNICALL ZB2_FN(initWithSavedData)(JNIEnv *env, jclass cls, jint w, jint h, jstring filePath)
{
	char path[800];
	zb2_face f = { 0 };
	int loaded = 0;

	if (filePath) {
		zb2_jstring(env, filePath, path, sizeof path - sizeof TEXTURE_SUFFIX);
		strcat(path, TEXTURE_SUFFIX);
		loaded = load_face(path, &f) == 0;
	}
	if (loaded) {
		pthread_mutex_lock(&zb2_lock);
		zb2_face_free(&zb2.current);
		zb2.current = f;
		pthread_mutex_unlock(&zb2_lock);
	}
	zb2_face_loaded(env);
}
