/* Stand-in for the engine's video recording. While recording, each GL step() sends the current zombie as one YUV420
 * semi-planar frame to JNIRes.frameImageGet; stopRecording sends the last (iseos=1), then wavFileCreated (no WAV here). */
#include <stdlib.h>
#include "zb2.h"

#define ZB2_VIDEO_SIZE 480	/* square, like the preview */

static int recording;
static double rec_start;

/* Renders the zombie at animation time t and sends it as one frame: the Y plane, then interleaved
 * U,V at half resolution. */
static void send_frame(JNIEnv *env, double t, double timestamp, int eos)
{
	int w = ZB2_VIDEO_SIZE, h = ZB2_VIDEO_SIZE, x, y, len = w * h * 3 / 2;
	unsigned char *rgb = malloc((size_t)w * h * 3), *yuv = calloc(len, 1), *p, *uv;
	jbyteArray data;

	if (!rgb || !yuv || !(data = (*env)->NewByteArray(env, len))) {
		free(rgb);
		free(yuv);
		return;
	}
	zb2_render_rgb(rgb, w, h, t);
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++) {
			p = rgb + ((size_t)y * w + x) * 3;
			yuv[y * w + x] = ((66 * p[0] + 129 * p[1] + 25 * p[2] + 128) >> 8) + 16;
			if (!(x & 1) && !(y & 1)) {
				uv = yuv + len - w * h / 2 + y / 2 * w + x;
				uv[0] = ((-38 * p[0] - 74 * p[1] + 112 * p[2] + 128) >> 8) + 128;
				uv[1] = ((112 * p[0] - 94 * p[1] - 18 * p[2] + 128) >> 8) + 128;
			}
		}
	(*env)->SetByteArrayRegion(env, data, 0, len, (const jbyte *)yuv);
	free(rgb);
	free(yuv);
	zb2_res_call(env, "frameImageGet", "(IIIID[B)V", w, h, len, eos, timestamp, data);
	(*env)->DeleteLocalRef(env, data);
}

/* step() calls this after advancing the clock. */
void zb2_video_step(JNIEnv *env)
{
	int rec;
	double t, start;
	pthread_mutex_lock(&zb2_lock);
	rec = recording;
	t = zb2.time;
	start = rec_start;
	pthread_mutex_unlock(&zb2_lock);
	if (rec)
		send_frame(env, t, t - start, 0);
}

/* One recording mode only. */
JNIEXPORT void JNICALL ZB2_FN(startRecording)(JNIEnv *env, jclass cls, jint mode)
{
	pthread_mutex_lock(&zb2_lock);
	recording = 1;
	rec_start = zb2.time;
	pthread_mutex_unlock(&zb2_lock);
}

JNIEXPORT void JNICALL ZB2_FN(stopRecording)(JNIEnv *env, jclass cls)
{
	int rec;
	double t, start;
	pthread_mutex_lock(&zb2_lock);
	rec = recording;
	recording = 0;
	t = zb2.time + 1.0 / 30;
	start = rec_start;
	pthread_mutex_unlock(&zb2_lock);
	if (rec) {
		send_frame(env, t, t - start, 1);
		zb2_res_call(env, "wavFileCreated", "()V");
	}
}

JNIEXPORT jint JNICALL ZB2_FN(isRecording)(JNIEnv *env, jclass cls)
{
	int rec;
	pthread_mutex_lock(&zb2_lock);
	rec = recording;
	pthread_mutex_unlock(&zb2_lock);
	return rec;
}

/* Replays the recording at a time (seconds) or frame (30 a second) after its start: sends that
 * frame. The stand-in draws the current zombie, so it needs neither the texture nor the output file. */
JNIEXPORT void JNICALL ZB2_FN(playRecordingWithTime)(JNIEnv *env, jclass cls, jdouble time,
	jstring texturePath, jstring outputPath)
{
	double start;
	pthread_mutex_lock(&zb2_lock);
	start = rec_start;
	pthread_mutex_unlock(&zb2_lock);
	send_frame(env, start + time, time, 0);
}

JNIEXPORT void JNICALL ZB2_FN(playRecordingWithFrame)(JNIEnv *env, jclass cls, jint frame,
	jstring texturePath, jstring outputPath)
{
	ZB2_FN(playRecordingWithTime)(env, cls, frame / 30.0, texturePath, outputPath);
}
