/* Stand-in for the vendor SDK's wire protocol, device recordings and remote playback (ids 200-299), spoken by
 * rsdk/records.c and device/records.c. A device recording is an AVI file in the device's records folder named
 * yyyyMMdd_HHmmss_chN.avi (day, start time, channel); the client plays one at a time, addressed by that name. */
#ifndef RECORDS_H
#define RECORDS_H

enum {
	CMD_REC_DAYS = 200,   /* client -> device; reply strings yyyyMMdd, the days with recordings */
	CMD_REC_FILES = 201,  /* client -> device int[2] {yyyyMMdd, channel}; reply strings, the names of that day */
	CMD_PLAY_OPEN = 202,  /* client -> device string name; reply int[4] {w, h, last second, 0}, or int[1] {-1} */
	CMD_PLAY_START = 203, /* client -> device: play the opened recording in real time */
	CMD_PLAY_PAUSE = 204,
	CMD_PLAY_RESUME = 205,
	CMD_PLAY_SEEK = 206,  /* client -> device int[1] second; the frame there is sent at once, even while paused */
	CMD_PLAY_CLOSE = 207,
	CMD_PLAY_FRAME = 208, /* device -> client: int32 second, then the JPEG frame */
};

#endif
