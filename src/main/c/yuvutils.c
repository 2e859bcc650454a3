/* Native side of com.talsavel.libyuv.YUVUtils: each call forwards to libyuv and returns its result.
 * Frames are tightly packed: I420 is Y, U, V; YV12 is Y, V, U; NV21 is Y then interleaved V/U.
 * "ARGB" is libyuv's ARGB, stored B, G, R, A in memory. */
#include <jni.h>
#include <libyuv.h>

#define FN(name) JNICALL Java_com_talsavel_libyuv_YUVUtils_##name
#define ARGS JNIEnv *env, jclass cls, jbyteArray src, jbyteArray dst, jint w, jint h
#define LOCK uint8_t *s = (*env)->GetPrimitiveArrayCritical(env, src, NULL); \
	uint8_t *d = (*env)->GetPrimitiveArrayCritical(env, dst, NULL); \
	int cw = (w + 1) / 2, ch = (h + 1) / 2, r; (void) cw; (void) ch;
#define UNLOCK (*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0); \
	(*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT); \
	return r;

JNIEXPORT jint FN(convertI420ToARGB)(ARGS) {
	LOCK
	r = I420ToARGB(s, w, s + w * h, cw, s + w * h + cw * ch, cw, d, w * 4, w, h);
	UNLOCK
}

JNIEXPORT jint FN(convertYV12ToARGB)(ARGS) {
	LOCK
	r = I420ToARGB(s, w, s + w * h + cw * ch, cw, s + w * h, cw, d, w * 4, w, h);
	UNLOCK
}

JNIEXPORT jint FN(convertNV21ToARGB)(ARGS) {
	LOCK
	r = NV21ToARGB(s, w, s + w * h, cw * 2, d, w * 4, w, h);
	UNLOCK
}

JNIEXPORT jint FN(rotateI420)(ARGS, jint degree) {
	/* A quarter turn swaps the output's width and height, so its strides follow the input height. */
	int ow = (degree == 90 || degree == 270) ? h : w, ocw = (ow + 1) / 2;
	LOCK
	r = I420Rotate(s, w, s + w * h, cw, s + w * h + cw * ch, cw,
			d, ow, d + w * h, ocw, d + w * h + cw * ch, ocw, w, h, (enum RotationMode) degree);
	UNLOCK
}

JNIEXPORT jint FN(extractYPlaneAndRotate)(ARGS, jint degree) {
	LOCK
	r = RotatePlane(s, w, d, (degree == 90 || degree == 270) ? h : w, w, h, (enum RotationMode) degree);
	UNLOCK
}
