/* Stand-in part (SDK and device stand-ins): a small AVI (RIFF, MJPEG) writer and reader; see avi.h. */
#include "avi.h"
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define FCC(s) ((uint32_t)(s)[0] | (uint32_t)(s)[1] << 8 | (uint32_t)(s)[2] << 16 | (uint32_t)(s)[3] << 24)

/* RIFF, hdrl (avih, strl with strh and strf) and the movi list's head: 224 bytes, frames follow. */
static void header(avi_t *a, uint32_t riff, uint32_t movi)
{
	uint32_t h[56] = { FCC("RIFF"), riff, FCC("AVI "), FCC("LIST"), 192, FCC("hdrl"), FCC("avih"), 56,
		1000000 / a->fps, 0, 0, 0x10, a->frames, 0, 1, 0, a->w, a->h, 0, 0, 0, 0,
		FCC("LIST"), 116, FCC("strl"), FCC("strh"), 56, FCC("vids"), FCC("MJPG"), 0, 0, 0, 1, a->fps, 0, a->frames, 0,
		-1, 0, 0, a->w | a->h << 16, FCC("strf"), 40, 40, a->w, a->h, 1 | 24 << 16, FCC("MJPG"), a->w * a->h * 3, 0, 0, 0,
		0, FCC("LIST"), movi, FCC("movi") };
	fseek(a->f, 0, SEEK_SET);
	fwrite(h, 4, 56, a->f);
}

avi_t *avi_create(const char *path, int w, int h, int fps)
{
	FILE *f = fopen(path, "wb");
	if (!f) return NULL;
	avi_t *a = calloc(1, sizeof *a);
	a->f = f, a->w = w, a->h = h, a->fps = fps, a->writing = 1, a->movi = 220;
	header(a, 0, 4);
	return a;
}

static void grow(avi_t *a)
{
	if (a->frames < a->cap) return;
	a->cap = a->cap ? a->cap * 2 : 64;
	a->off = realloc(a->off, a->cap * sizeof *a->off);
	a->len = realloc(a->len, a->cap * sizeof *a->len);
}

int avi_add(avi_t *a, const void *jpeg, int len)
{
	uint32_t ck[2] = { FCC("00dc"), len };
	grow(a);
	fseek(a->f, 0, SEEK_END);
	a->off[a->frames] = ftell(a->f) + 8;
	a->len[a->frames++] = len;
	if (fwrite(ck, 4, 2, a->f) != 2 || fwrite(jpeg, 1, len, a->f) != (size_t)len || ((len & 1) && fputc(0, a->f) < 0))
		return -1;
	return 0;
}

avi_t *avi_open(const char *path)
{
	FILE *f = fopen(path, "rb");
	uint32_t ck[3], end[8], v[14];
	int depth = 0;
	if (!f) return NULL;
	avi_t *a = calloc(1, sizeof *a);
	a->f = f;
	if (fread(ck, 4, 3, f) != 3 || ck[0] != FCC("RIFF") || ck[2] != FCC("AVI ")) goto bad;
	end[0] = 8 + ck[1];
	while (depth >= 0 && fread(ck, 4, 2, f) == 2) {
		long pos = ftell(f);
		if (ck[0] == FCC("LIST") && fread(&ck[2], 4, 1, f) == 1 && depth < 7) {
			if (ck[2] == FCC("movi")) a->movi = pos;
			end[++depth] = pos + ck[1];
			continue;
		}
		if (ck[0] == FCC("avih") && fread(v, 4, 14, f) == 14) {
			a->fps = v[0] ? 1000000 / v[0] : 0;
			a->w = v[8], a->h = v[9];
		} else if (a->movi && (ck[0] == FCC("00dc") || ck[0] == FCC("00db"))) {
			grow(a);
			a->off[a->frames] = pos;
			a->len[a->frames++] = ck[1];
		}
		fseek(f, pos + ck[1] + (ck[1] & 1), SEEK_SET);
		while (depth >= 0 && ftell(f) >= (long)end[depth]) depth--;
	}
	if (a->w > 0 && a->fps > 0) return a;
bad:
	avi_close(a);
	return NULL;
}

int avi_frame(avi_t *a, int i, unsigned char **jpeg)
{
	if (i < 0 || i >= a->frames || fseek(a->f, a->off[i], SEEK_SET)) return -1;
	*jpeg = malloc(a->len[i] ? a->len[i] : 1);
	if (fread(*jpeg, 1, a->len[i], a->f) == (size_t)a->len[i]) return a->len[i];
	free(*jpeg);
	return -1;
}

void avi_close(avi_t *a)
{
	if (a->writing) {
		uint32_t ck[2] = { FCC("idx1"), a->frames * 16 };
		fseek(a->f, 0, SEEK_END);
		long movi_end = ftell(a->f);
		fwrite(ck, 4, 2, a->f);
		for (int i = 0; i < a->frames; i++) {
			uint32_t e[4] = { FCC("00dc"), 0x10, a->off[i] - 8 - a->movi, a->len[i] };
			fwrite(e, 4, 4, a->f);
		}
		header(a, ftell(a->f) - 8, movi_end - a->movi);
	}
	fclose(a->f);
	free(a->off);
	free(a->len);
	free(a);
}
