/* Stand-in protocol, camera settings (ids 300-399; see proto.h). A get has no payload; the device answers with the same
 * command and its int array (strings for CMD_STATUS). A set carries the int array and is answered int[1] {1 ok or 0}. */
#ifndef SETTINGS_H
#define SETTINGS_H

enum {
	CMD_VE_GET = 300, CMD_VE_SET,        /* video encoder: 8 ints */
	CMD_TZ_GET, CMD_TZ_SET,              /* language, time zone position */
	CMD_VIEW_GET, CMD_VIEW_SET,          /* flips: top to bottom, left to right */
	CMD_AUDIO_GET, CMD_AUDIO_SET,        /* type, in, out, mic, samplerate, bitwidth, bitrate, channel (+ status 1 on get) */
	CMD_COEFF_GET, CMD_COEFF_SET,        /* audio out coefficient: 1 int */
	CMD_PLAN_GET, CMD_PLAN_SET,          /* record plan: 340 ints */
	CMD_MOTION_GET, CMD_MOTION_SET,      /* motion detection: 245 ints */
	CMD_STATUS = 320,                    /* strings: type, name, P2P name, hw, sw, MAC, IP, NTP [, battery status, capacity] */
	CMD_SDINFO, CMD_SDFORMAT, CMD_SDREMOVE, /* SD info int[3] {present, total MB, free MB} (also sent after format/remove) */
	CMD_REBOOT,                          /* reply int[1] {1}; then the device drops its links and comes back */
};

#endif
