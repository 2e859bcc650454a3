/* Stand-in protocol for live view (both stand-ins include it): command ids 100-199, payloads int32 arrays. */
#ifndef LIVE_H
#define LIVE_H

enum {
	CMD_LIVE_START = 100, /* client -> device {ch}: stream the channel's frames */
	CMD_LIVE_FRAME = 101, /* device -> client {ch, w, h} + JPEG bytes */
	CMD_LIVE_STOP = 102,  /* {ch} */
	CMD_STREAM = 103,     /* {ch, id}: 0 HD, 1 fluent; reply {1 ok or 0, id, ch} */
	CMD_PTZ = 104,        /* {ch, code}: 0 up, 1 down, 2 left, 3 right start moving; 19..22 stop */
	CMD_AUDIO = 105,      /* {ch, 1 on or 0 off} */
	CMD_AUDIO_PAUSE = 106, /* {ch, 1 pause or 0 resume} */
	CMD_TALK = 107,       /* {ch, 1 on or 0 off} */
};

#endif
