/*
 * ndk1: the native side of the camera screen and the animation preview.
 * - GifMakerActivity.initLibrary / openStream: decode a recorded video with FFmpeg, take fps
 *   frames a second, and hand each one as RGB_565 to GifMakerActivity.onProcessFrame.
 * - AnimationPreviewActivity.createGif: write RGB_565 frames as a looping animated GIF (giflib).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <stdbool.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>
#include <libavutil/imgutils.h>
#include <gif_lib.h>

static jmethodID onProcessFrame;

static void throwRuntime(JNIEnv *env, const char *message)
{
	jclass cls = (*env)->FindClass(env, "java/lang/RuntimeException");
	if (cls != NULL)
		(*env)->ThrowNew(env, cls, message);
}

JNIEXPORT void JNICALL
Java_es_galdetra_gifmaker_GifMakerActivity_initLibrary(JNIEnv *env, jobject thiz)
{
	av_log_set_level(AV_LOG_ERROR);
	jclass cls = (*env)->GetObjectClass(env, thiz);
	onProcessFrame = (*env)->GetMethodID(env, cls, "onProcessFrame", "([BIIII)V");
}

/* State of one extraction: the frames taken so far and the time of the next one to take. */
typedef struct {
	JNIEnv *env;
	jobject thiz;
	AVStream *stream;
	struct SwsContext *sws;
	double step, next, duration;
	int frameid;
} Extraction;

/* Hands the frame to onProcessFrame when its time has come; returns false on a Java exception. */
static bool takeFrame(Extraction *x, AVFrame *frame)
{
	int64_t pts = frame->best_effort_timestamp;
	if (pts == AV_NOPTS_VALUE)
		pts = 0;
	if (x->stream->start_time != AV_NOPTS_VALUE)
		pts -= x->stream->start_time;
	double t = pts * av_q2d(x->stream->time_base);
	if (t + 1e-6 < x->next)
		return true;
	while (x->next <= t + 1e-6)
		x->next += x->step;

	int w = frame->width, h = frame->height;
	x->sws = sws_getCachedContext(x->sws, w, h, frame->format, w, h, AV_PIX_FMT_RGB565LE,
			SWS_BILINEAR, NULL, NULL, NULL);
	int size = w * h * 2;
	uint8_t *pixels = malloc(size);
	uint8_t *dst[4] = { pixels, NULL, NULL, NULL };
	int dstStride[4] = { w * 2, 0, 0, 0 };
	sws_scale(x->sws, (const uint8_t * const *) frame->data, frame->linesize, 0, h, dst, dstStride);

	JNIEnv *env = x->env;
	jbyteArray array = (*env)->NewByteArray(env, size);
	(*env)->SetByteArrayRegion(env, array, 0, size, (const jbyte *) pixels);
	free(pixels);
	int percent = x->duration > 0 ? (int) (t * 100 / x->duration) : 0;
	if (percent > 100)
		percent = 100;
	(*env)->CallVoidMethod(env, x->thiz, onProcessFrame, array, w, h, x->frameid, percent);
	(*env)->DeleteLocalRef(env, array);
	x->frameid++;
	return !(*env)->ExceptionCheck(env);
}

/* Receives every frame the decoder has ready; returns false to stop. */
static bool drainDecoder(Extraction *x, AVCodecContext *codec, AVFrame *frame)
{
	while (avcodec_receive_frame(codec, frame) == 0) {
		bool ok = takeFrame(x, frame);
		av_frame_unref(frame);
		if (!ok)
			return false;
	}
	return true;
}

JNIEXPORT void JNICALL
Java_es_galdetra_gifmaker_GifMakerActivity_openStream(JNIEnv *env, jobject thiz, jstring file, jint fps)
{
	const char *path = (*env)->GetStringUTFChars(env, file, NULL);
	AVFormatContext *format = NULL;
	int opened = avformat_open_input(&format, path, NULL, NULL);
	(*env)->ReleaseStringUTFChars(env, file, path);
	if (opened < 0) {
		throwRuntime(env, "openStream: cannot open the video");
		return;
	}
	const AVCodec *decoder = NULL;
	int index = -1;
	if (avformat_find_stream_info(format, NULL) >= 0)
		index = av_find_best_stream(format, AVMEDIA_TYPE_VIDEO, -1, -1, &decoder, 0);
	if (index < 0 || fps <= 0) {
		avformat_close_input(&format);
		throwRuntime(env, "openStream: no video stream to decode");
		return;
	}
	AVCodecContext *codec = avcodec_alloc_context3(decoder);
	avcodec_parameters_to_context(codec, format->streams[index]->codecpar);
	if (avcodec_open2(codec, decoder, NULL) < 0) {
		avcodec_free_context(&codec);
		avformat_close_input(&format);
		throwRuntime(env, "openStream: cannot open the decoder");
		return;
	}

	Extraction x = { env, thiz, format->streams[index], NULL, 1.0 / fps, 0, 0, 0 };
	if (format->duration > 0)
		x.duration = format->duration / (double) AV_TIME_BASE;
	AVPacket *packet = av_packet_alloc();
	AVFrame *frame = av_frame_alloc();
	bool going = true;
	while (going && av_read_frame(format, packet) >= 0) {
		if (packet->stream_index == index && avcodec_send_packet(codec, packet) == 0)
			going = drainDecoder(&x, codec, frame);
		av_packet_unref(packet);
	}
	if (going) {
		avcodec_send_packet(codec, NULL);
		drainDecoder(&x, codec, frame);
	}
	av_frame_free(&frame);
	av_packet_free(&packet);
	sws_freeContext(x.sws);
	avcodec_free_context(&codec);
	avformat_close_input(&format);
}

JNIEXPORT void JNICALL
Java_es_galdetra_gifmaker_AnimationPreviewActivity_createGif(JNIEnv *env, jobject thiz, jbyteArray frames,
		jint width, jint height, jint numberOfFrames, jint delay, jstring filename)
{
	int pixelsPerFrame = width * height;
	if (width <= 0 || height <= 0 || numberOfFrames <= 0
			|| (*env)->GetArrayLength(env, frames) < (jsize) pixelsPerFrame * 2 * numberOfFrames) {
		throwRuntime(env, "createGif: the frames do not fill the buffer");
		return;
	}
	const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
	int error = 0;
	GifFileType *gif = EGifOpenFileName(path, false, &error);
	(*env)->ReleaseStringUTFChars(env, filename, path);
	if (gif == NULL) {
		throwRuntime(env, "createGif: cannot create the file");
		return;
	}

	/* Loop forever: the NETSCAPE2.0 application extension with a loop count of 0. */
	static const GifByteType loop[3] = { 1, 0, 0 };
	GraphicsControlBlock control = { DISPOSAL_UNSPECIFIED, false, delay, NO_TRANSPARENT_COLOR };
	GifByteType controlBytes[4];
	EGifGCBToExtension(&control, controlBytes);
	bool ok = EGifPutScreenDesc(gif, width, height, 8, 0, NULL) == GIF_OK
			&& EGifPutExtensionLeader(gif, APPLICATION_EXT_FUNC_CODE) == GIF_OK
			&& EGifPutExtensionBlock(gif, 11, "NETSCAPE2.0") == GIF_OK
			&& EGifPutExtensionBlock(gif, 3, loop) == GIF_OK
			&& EGifPutExtensionTrailer(gif) == GIF_OK;

	jbyte *bytes = (*env)->GetByteArrayElements(env, frames, NULL);
	GifByteType *red = malloc(pixelsPerFrame), *green = malloc(pixelsPerFrame), *blue = malloc(pixelsPerFrame);
	GifByteType *indices = malloc(pixelsPerFrame);
	GifColorType colors[256];
	for (int f = 0; ok && f < numberOfFrames; f++) {
		const uint8_t *frame = (const uint8_t *) bytes + (size_t) f * pixelsPerFrame * 2;
		for (int i = 0; i < pixelsPerFrame; i++) {
			int v = frame[2 * i] | (frame[2 * i + 1] << 8);
			int r = (v >> 11) & 0x1f, g = (v >> 5) & 0x3f, b = v & 0x1f;
			red[i] = (r << 3) | (r >> 2);
			green[i] = (g << 2) | (g >> 4);
			blue[i] = (b << 3) | (b >> 2);
		}
		int colorCount = 256;
		ColorMapObject *map = NULL;
		ok = GifQuantizeBuffer(width, height, &colorCount, red, green, blue, indices, colors) == GIF_OK
				&& (map = GifMakeMapObject(256, colors)) != NULL
				&& EGifPutExtension(gif, GRAPHICS_EXT_FUNC_CODE, 4, controlBytes) == GIF_OK
				&& EGifPutImageDesc(gif, 0, 0, width, height, false, map) == GIF_OK;
		for (int y = 0; ok && y < height; y++)
			ok = EGifPutLine(gif, indices + (size_t) y * width, width) == GIF_OK;
		GifFreeMapObject(map);
	}
	free(red);
	free(green);
	free(blue);
	free(indices);
	(*env)->ReleaseByteArrayElements(env, frames, bytes, JNI_ABORT);

	if (EGifCloseFile(gif, &error) != GIF_OK)
		ok = false;
	if (!ok)
		throwRuntime(env, "createGif: writing the GIF failed");
}
