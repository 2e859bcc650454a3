/* Stand-in part shared by the SDK stand-in and the device stand-in: a small AVI (RIFF, MJPEG video only) writer and
 * reader. A writer: avi_create, avi_add per JPEG frame, avi_close (writes the index and the frame counts). A reader:
 * avi_open (reads the header and the index), avi_frame per frame, avi_close. */
#ifndef AVI_H
#define AVI_H
#include <stdio.h>

typedef struct {
	FILE *f;
	int w, h, fps, frames;  /* frame size, frames per second, frames written / held */
	long *off;              /* each frame's data offset in the file */
	int *len;               /* each frame's length */
	int cap, writing;
	long movi;              /* offset of the 'movi' list's fourcc */
} avi_t;

avi_t *avi_create(const char *path, int w, int h, int fps); /* NULL when the file can't be made */
int avi_add(avi_t *a, const void *jpeg, int len);           /* 0, or -1 */
avi_t *avi_open(const char *path);                          /* NULL when it is no AVI of this kind */
int avi_frame(avi_t *a, int i, unsigned char **jpeg);       /* frame i, malloc'd; returns its length or -1 */
void avi_close(avi_t *a);

#endif
