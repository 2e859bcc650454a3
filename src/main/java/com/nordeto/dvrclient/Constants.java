/*
 * Holds the constants shared across the client: preference and device file names, error codes,
 * activity result codes and message ids. Activities pass the result codes to setResult and compare
 * them in onActivityResult. Handlers compare the message ids with Message.what.
 */
package com.nordeto.dvrclient;

public class Constants {
	/**
	 * share preference file
	 */
	public static final String CONFIG_FILE = "config";
	/**
	 * Name of the file that stores the P2P device entries.
	 */
	public static final String P2PDEVICES_XML = "P2PDevices.xml";
	
	/**
	 * error code
	 */
	public static final int UDF_ERR_USERDEFINE_START = -1000000;
	/**
	 * The negative error codes are grouped by size: about -100000 for connection errors, -10000
	 * for registration and login, -1000 for timeouts, and -1 to -9 for general failures.
	 */
	public static final int UDF_ERR_CONNECTUSER_OFFLINE = -100000;
	public static final int UDF_ERR_CONNECTNO_USER = -100001;
	public static final int UDF_ERR_REGWRITEDB_FAILED = -10000;
	public static final int UDF_ERR_REGEXIST_SN = -10001;
	public static final int UDF_ERR_REGNO_SN = -10002;
	public static final int UDF_ERR_REGEXIST_USER = -10003;
	public static final int UDF_ERR_LOGINNO_SN = -10004;
	public static final int UDF_ERR_LOGINNO_USER = -10005;
	public static final int UDF_ERR_LOGININVALID_PASSWORD = -10006;
	public static final int UDF_ERR_CONNECTNATSERVER_TIMEOUT = -1000;
	public static final int UDF_ERR_LOGINNATSERVER_TIMEOUT = -1001;
	public static final int UDF_ERR_CONNECTDNSUSER_TIMEOUT = -1002;
	public static final int UDF_ERR_P2PHOLE_TIMEOUT = -1003;
	public static final int UDF_ERR_GETNATUSER_TIMEOUT = -1004;
	public static final int UDF_ERR_REGISTERNATUSER_TIMEOUT = -1005;
	
	/**
	 * Zero means success, and any negative value is a failure.
	 */
	public static final int UDF_ERR_SUCCESS = 0;
	public static final int UDF_ERR_INVALID_PARAMETER = -1;
	public static final int UDF_ERR_OTHER_FAILED = -2;
	public static final int UDF_ERR_NOT_IMPLEMENT = -3;
	public static final int UDF_ERR_MALLOC_FAILED = -4;
	public static final int UDF_ERR_SOCKET_FAILED = -5;
	public static final int UDF_ERR_BIND_FAILED = -6;
	public static final int UDF_ERR_PEER_TIMEOUT = -7;
	public static final int UDF_ERR_NATSERVER_NOTFOUND = -8;
	public static final int UDF_ERR_NATSERVER_NOTCONNECTED = -9;


	/**
	 * activity id
	 */
	public static final int SMARTCONFIGACTIVITY_RESULT = 16;
	/**
	 * Result codes run from 16 to 23, clear of Android's RESULT_OK (-1) and RESULT_CANCELED (0).
	 * For example, CameralistActivity returns 19 after live play has sent back 22.
	 */
	public static final int P2PDEVICEADDACTIVITY_RESULT = 17;
	public static final int P2PDEVICELANSEARCHACTIVITY_RESULT = 18;
	public static final int CAMERALISTACTIVITY_RESULT = 19;
	public static final int GLOBALSYSTEMSETACTIVITY_RESULT = 20;
	public static final int P2PDEVICEEDITACTIVITY_RESULT = 21;
	public static final int REALPLAYACTIVITY_RESULT = 22;
	public static final int P2PDEVICEADDPUBDEMOACTIVITY_RESULT = 23;
	
	/**
	 * Message ids are matched with == against Message.what, so each value must stay unique. The
	 * first id is 1 and the rest run from 100 to 133; the time zone screen, for example, uses 115
	 * for the read reply and 116 for the set reply.
	 */
	public static int JAVA_CONNECTDEVICESUCCESS_ID = 1;
	public static int JNI_FILESEARCHAVIDATE_ID = 100;
	public static int JNI_FILEGETSEARCHAVIFILELIST_ID = 101;
	public static int JNI_FILESHOWPROGRESS_ID = 102;
	public static int JNI_BOARDGETTOTALCHANNELS_ID = 103;
	public static int JNI_BOARDCHANNELSINFO_ID = 104;
	public static int JNI_SNAPJPEGSUCCESS_ID = 105;
	public static int JNI_REALVIDEOFIRSTFRAME_ID = 106;
	public static int JNI_SMARTLINKCONFIG_ID = 107;
	public static int JNI_LOCALAVISEARCH_ID = 108;
	public static int JNI_LOCALFILESHOWPROGRESS_ID = 109;
	public static int JNI_SDINFOUPDATE_ID = 110;
	public static int JNI_SDFORMAT_ID = 111;
	public static int JNI_SDREMOVE_ID = 112;
	public static int JNI_REQCAMERAVIEW_ID = 113;
	public static int JNI_SETCAMERAVIEW_ID = 114;
	public static int JNI_REQTZINFO_ID = 115;
	public static int JNI_SETTZINFO_ID = 116;
	public static int JNI_REBOOTIPC_ID = 117;
	public static int JNI_REQVEINFO_ID = 118;
	public static int JNI_SETVEINFO_ID = 119;
	public static int JNI_REMOTEFILEWIDTHEIGHT_ID = 120;
	public static int JNI_LOCALFILEWIDTHEIGHT_ID = 121;
	public static int JNI_REQGETAUDIOPARAM_ID = 122;
	public static int JNI_REQSETAUDIOPARAM_ID = 123;
	public static int JNI_REQGETRECORDPLAN_ID = 124;
	public static int JNI_REQSETRECORDPLAN_ID = 125;
	public static int JNI_REQGETMOTIONAREA_ID = 126;
	public static int JNI_REQSETMOTIONAREA_ID = 127;
	public static int JNI_REQGETDEVICESTATUS_ID = 128;
	public static int JNI_LANSEARCH_GETP2PNAME_ID = 129;
	public static int JNI_SETVSTREAMID_ID = 130;
	public static int JNI_PUBDEMO_GETP2PNAME_ID = 131;
	public static int JNI_PUBDEMO_NOGETP2PNAME_ID = 132;
	public static int JNI_PEERDISCONNECTED_ID = 133;
}
