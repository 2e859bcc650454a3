/* Device stand-in: a channel's generated JPEG frames (libjpeg): a coloured background per channel, a white bar
 * moving across and frame n's number as 16 black/white blocks along the top, so frames differ. */
#include "frames.h"
#include <stdio.h>
#include <stdlib.h>
#include <jpeglib.h>

void dev_stream_size(device_t *d, int ch, int stream, int *w, int *h)
{
	*w = d->ch[ch].w >> (stream == 1);
	*h = d->ch[ch].h >> (stream == 1);
}

int dev_frame_jpeg(device_t *d, int ch, int stream, int n, unsigned char **jpeg)
{
	struct jpeg_compress_struct c;
	struct jpeg_error_mgr err;
	unsigned long size = 0;
	int w, h, bar;
	dev_stream_size(d, ch, stream, &w, &h);
	unsigned char *row = malloc(w * 3);
	bar = n * 8 % w;
	*jpeg = NULL;
	c.err = jpeg_std_error(&err);
	jpeg_create_compress(&c);
	jpeg_mem_dest(&c, jpeg, &size);
	c.image_width = w, c.image_height = h, c.input_components = 3, c.in_color_space = JCS_RGB;
	jpeg_set_defaults(&c);
	jpeg_set_quality(&c, 70, TRUE);
	jpeg_start_compress(&c, TRUE);
	for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
			unsigned char *p = row + 3 * x;
			int v = y < h / 8 ? (n >> (x * 16 / w) & 1) * 255 : x >= bar && x < bar + w / 16 ? 255 : -1;
			p[0] = v >= 0 ? v : 40 + 60 * (ch % 4);
			p[1] = v >= 0 ? v : 80 + y * 100 / h;
			p[2] = v >= 0 ? v : 160 - 80 * stream;
		}
		jpeg_write_scanlines(&c, &row, 1);
	}
	jpeg_finish_compress(&c);
	jpeg_destroy_compress(&c);
	free(row);
	return (int)size;
}
