/* Device stand-in: the generated JPEG frames a channel streams (moving bar and frame counter, so frames differ). */
#ifndef FRAMES_H
#define FRAMES_H
#include "device.h"

#define DEV_FPS 10 /* frames per second a channel streams */

/* Size of a channel's stream: 0 HD is the size from the command line, 1 fluent is half of it. */
void dev_stream_size(device_t *d, int ch, int stream, int *w, int *h);
/* Frame n of a channel's stream as a malloc'd JPEG in *jpeg; returns its length. */
int dev_frame_jpeg(device_t *d, int ch, int stream, int n, unsigned char **jpeg);

#endif
