/* Stand-in for the native face engine/renderer: face finding, adjust info, image moves, zombie synthesis and rendering. */
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include "zb2.h"

/* Guarded by zb2_lock: the cancel flag and the content box of the last image nativeFindFace
 * looked at (in that image's pixels, box_found when it was reported as a face). */
static int detect_cancelled;
static int box_found, box_img_w, box_img_h, box_x0, box_y0, box_x1, box_y1;

void zb2_face_set(zb2_face *dst, int w, int h, const unsigned char *rgb, const double *params)
{
	unsigned char *copy = malloc((size_t)w * h * 3);
	if (!copy)
		return;
	memcpy(copy, rgb, (size_t)w * h * 3);
	free(dst->rgb);
	dst->rgb = copy;
	dst->w = w;
	dst->h = h;
	if (params)
		memcpy(dst->params, params, sizeof dst->params);
}

void zb2_face_free(zb2_face *f)
{
	free(f->rgb);
	memset(f, 0, sizeof *f);
}

/* The elements of an RGB byte[] of w*h pixels, or NULL when it is shorter than that. */
static unsigned char *pixels(JNIEnv *env, jbyteArray a, int w, int h)
{
	if (!a || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, a) < (jsize)w * h * 3)
		return NULL;
	return (unsigned char *)(*env)->GetByteArrayElements(env, a, NULL);
}

static void release(JNIEnv *env, jbyteArray a, unsigned char *p, int mode)
{
	if (p)
		(*env)->ReleaseByteArrayElements(env, a, (jbyte *)p, mode);
}

static double luminance(const unsigned char *p)
{
	return 0.299 * p[0] + 0.587 * p[1] + 0.114 * p[2];
}

static int cancelled(void)
{
	int c;
	pthread_mutex_lock(&zb2_lock);
	c = detect_cancelled;
	pthread_mutex_unlock(&zb2_lock);
	return c;
}

JNIEXPORT void JNICALL ZB2_FN(enableSynthDetect)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&zb2_lock);
	detect_cancelled = 0;
	pthread_mutex_unlock(&zb2_lock);
}

JNIEXPORT void JNICALL ZB2_FN(cancelSynthDetect)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&zb2_lock);
	detect_cancelled = 1;
	pthread_mutex_unlock(&zb2_lock);
}

/* A face is an upright picture on the black padding: its non-black box is at least as tall as
 * wide and not flat. Returns the number of faces (0 or 1); 0 once cancelled. */
JNIEXPORT jint JNICALL ZB2_FN(nativeFindFace)(JNIEnv *env, jclass cls, jbyteArray data, jint w, jint h)
{
	unsigned char *px = pixels(env, data, w, h), *p;
	int x, y, x0 = w, y0 = h, x1 = -1, y1 = -1, found = 0;
	double n = 0, sum = 0, sum2 = 0, l;

	if (!px)
		return 0;
	for (y = 0; y < h && !cancelled(); y++) {
		for (x = 0, p = px + (size_t)y * w * 3; x < w; x++, p += 3) {
			if (p[0] > 16 || p[1] > 16 || p[2] > 16) {
				if (x < x0) x0 = x;
				if (x > x1) x1 = x;
				if (y < y0) y0 = y;
				y1 = y;
			}
		}
	}
	if (y == h && x1 >= 0) {
		for (y = y0; y <= y1; y++) {
			for (x = x0; x <= x1; x++) {
				l = luminance(px + ((size_t)y * w + x) * 3);
				n++;
				sum += l;
				sum2 += l * l;
			}
		}
		found = (y1 - y0 >= x1 - x0) && sum2 / n - (sum / n) * (sum / n) > 25.0;
	}
	release(env, data, px, JNI_ABORT);

	pthread_mutex_lock(&zb2_lock);
	box_found = found;
	box_img_w = w;
	box_img_h = h;
	box_x0 = x0;
	box_y0 = y0;
	box_x1 = x1;
	box_y1 = y1;
	pthread_mutex_unlock(&zb2_lock);
	return found;
}

/* Eyes and mouth of the last found face at fixed places of its box, normalised over the image, y up. */
JNIEXPORT jint JNICALL ZB2_FN(nativeGetAdjustFaceInfo)(JNIEnv *env, jclass cls, jint faceNum, jdoubleArray info)
{
	static const double at[6] = { 0.65, 0.58, 0.35, 0.58, 0.5, 0.28 };
	double out[6];
	int i, found;

	if (!info || (*env)->GetArrayLength(env, info) < 6)
		return 0;
	pthread_mutex_lock(&zb2_lock);
	found = box_found;
	for (i = 0; i < 3 && found; i++) {
		out[2 * i] = (box_x0 + at[2 * i] * (box_x1 - box_x0 + 1)) / box_img_w;
		out[2 * i + 1] = 1.0 - (box_y0 + (1.0 - at[2 * i + 1]) * (box_y1 - box_y0 + 1)) / box_img_h;
	}
	pthread_mutex_unlock(&zb2_lock);
	if (found)
		(*env)->SetDoubleArrayRegion(env, info, 0, 6, out);
	return found;
}

/* dst = src scaled about the centre by scale and moved by (dx, dy) pixels; black outside. */
JNIEXPORT void JNICALL ZB2_FN(scaleMoveImage)(JNIEnv *env, jclass cls, jdouble scale, jdouble dx, jdouble dy,
	jbyteArray src, jbyteArray dst, jint w, jint h)
{
	unsigned char *s = pixels(env, src, w, h), *d = pixels(env, dst, w, h);
	int x, y, sx, sy;

	if (s && d && scale > 0) {
		for (y = 0; y < h; y++) {
			for (x = 0; x < w; x++) {
				sx = (int)floor((x + 0.5 - w / 2.0 - dx) / scale + w / 2.0);
				sy = (int)floor((y + 0.5 - h / 2.0 - dy) / scale + h / 2.0);
				if (sx >= 0 && sx < w && sy >= 0 && sy < h)
					memcpy(d + ((size_t)y * w + x) * 3, s + ((size_t)sy * w + sx) * 3, 3);
				else
					memset(d + ((size_t)y * w + x) * 3, 0, 3);
			}
		}
	}
	release(env, src, s, JNI_ABORT);
	release(env, dst, d, 0);
}

/* The edited image to synthesize from; format (the direction) is always 0 here. */
JNIEXPORT void JNICALL ZB2_FN(nativeUpdateImageForProcess)(JNIEnv *env, jclass cls, jbyteArray data, jint w, jint h, jint format)
{
	unsigned char *px = pixels(env, data, w, h);
	if (!px)
		return;
	pthread_mutex_lock(&zb2_lock);
	zb2_face_set(&zb2.edited, w, h, px, NULL);
	pthread_mutex_unlock(&zb2_lock);
	release(env, data, px, JNI_ABORT);
}

JNIEXPORT jint JNICALL ZB2_FN(nativeUpdatefaceInfo)(JNIEnv *env, jclass cls, jint num, jdoubleArray info)
{
	double p[6];
	if (!info || (*env)->GetArrayLength(env, info) < 6)
		return 0;
	(*env)->GetDoubleArrayRegion(env, info, 0, 6, p);
	pthread_mutex_lock(&zb2_lock);
	memcpy(zb2.edited.params, p, sizeof p);
	pthread_mutex_unlock(&zb2_lock);
	return 1;
}

/* A new synthesis starts: the last result is dropped. */
JNIEXPORT void JNICALL ZB2_FN(nativePrepareProcessImageDetail)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&zb2_lock);
	zb2_face_free(&zb2.synth);
	pthread_mutex_unlock(&zb2_lock);
}

static int in_ellipse(double x, double y, double cx, double cy, double rx, double ry)
{
	return (x - cx) * (x - cx) / (rx * rx) + (y - cy) * (y - cy) / (ry * ry) <= 1.0;
}

static unsigned char clamp(double v)
{
	return v < 0 ? 0 : v > 255 ? 255 : (unsigned char)v;
}

/* Zombifies the edited image: greenish-grey skin from its stretched luminance, dark eye sockets
 * and mouth at the face params. Reports the parameter stage, then the synthesis stage, through
 * JNIRes on this thread. */
JNIEXPORT void JNICALL ZB2_FN(nativeStartDetailedImageProc)(JNIEnv *env, jclass cls, jstring tmpDir, jstring workDir)
{
	zb2_face f = { 0 };
	double lo = 255, hi = 0, l, v, dark, eye_d, *q;
	unsigned char *p;
	int i, n, x, y;

	pthread_mutex_lock(&zb2_lock);
	if (zb2.edited.rgb)
		zb2_face_set(&f, zb2.edited.w, zb2.edited.h, zb2.edited.rgb, zb2.edited.params);
	pthread_mutex_unlock(&zb2_lock);
	if (!f.rgb)
		return;

	/* parameter stage: the luminance range */
	zb2_res_call(env, "setSynthParamProgress", "(D)V", 0.0);
	for (i = 0, n = f.w * f.h; i < n; i++) {
		l = luminance(f.rgb + (size_t)i * 3);
		if (l < lo) lo = l;
		if (l > hi) hi = l;
	}
	if (hi - lo < 1)
		hi = lo + 1;
	zb2_res_call(env, "setSynthParamProgress", "(D)V", 1.0);

	/* synthesis stage */
	q = f.params;
	eye_d = fabs(q[0] - q[2]) * f.w;
	if (eye_d < 4)
		eye_d = 4;
	for (y = 0; y < f.h; y++) {
		if (y % (f.h / 4 + 1) == 0)
			zb2_res_call(env, "setSynthSynthProgress", "(D)V", (double)y / f.h);
		for (x = 0, p = f.rgb + (size_t)y * f.w * 3; x < f.w; x++, p += 3) {
			v = (luminance(p) - lo) * 255.0 / (hi - lo);
			dark = in_ellipse(x, y, q[0] * f.w, (1 - q[1]) * f.h, 0.28 * eye_d, 0.18 * eye_d)
				|| in_ellipse(x, y, q[2] * f.w, (1 - q[3]) * f.h, 0.28 * eye_d, 0.18 * eye_d)
				|| in_ellipse(x, y, q[4] * f.w, (1 - q[5]) * f.h, 0.45 * eye_d, 0.2 * eye_d) ? 0.3 : 1.0;
			p[0] = clamp((0.6 * v + 10) * dark);
			p[1] = clamp((0.75 * v + 30) * dark);
			p[2] = clamp((0.55 * v + 10) * dark);
		}
	}
	zb2_res_call(env, "setSynthSynthProgress", "(D)V", 1.0);

	pthread_mutex_lock(&zb2_lock);
	zb2_face_free(&zb2.synth);
	zb2.synth = f;
	pthread_mutex_unlock(&zb2_lock);
}

int zb2_render_rgb(unsigned char *dst, int w, int h, double t)
{
	zb2_face *f = &zb2.current;
	double s, ox, oy, pts[6];
	int x, y, sx, sy, i;

	memset(dst, 0, (size_t)w * h * 3);
	pthread_mutex_lock(&zb2_lock);
	if (!f->rgb) {
		pthread_mutex_unlock(&zb2_lock);
		return 0;
	}
	s = fmin((double)w / f->w, (double)h / f->h);
	/* a slow sway, and a lean towards a held finger */
	ox = (w - f->w * s) / 2 + sin(t * 2.5) * 0.02 * w;
	if (zb2.touching && zb2.view_w > 0)
		ox += (zb2.touch_x / zb2.view_w - 0.5) * 0.1 * w;
	oy = (h - f->h * s) / 2;
	for (y = 0; y < h; y++) {
		sy = (int)floor((y + 0.5 - oy) / s);
		for (x = 0; x < w && sy >= 0 && sy < f->h; x++) {
			sx = (int)floor((x + 0.5 - ox) / s);
			if (sx >= 0 && sx < f->w)
				memcpy(dst + ((size_t)y * w + x) * 3, f->rgb + ((size_t)sy * f->w + sx) * 3, 3);
		}
	}
	for (i = 0; i < 3; i++) {
		pts[2 * i] = ox + f->params[2 * i] * f->w * s;
		pts[2 * i + 1] = oy + (1 - f->params[2 * i + 1]) * f->h * s;
	}
	zb2_items_paint(dst, w, h, pts, 0.25 * fabs(pts[0] - pts[2]) + 1);
	pthread_mutex_unlock(&zb2_lock);
	return 1;
}
