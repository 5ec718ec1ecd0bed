package com.tm.speedtest;

public interface STConstants {
	String VIDEO_URL = "http://www.youtube.com/watch?v=ebK6obHRgSg";
	String PING_URL = "www.google.com";
	String PING_CMD = "ping";
	/**
	 * Five echo requests. STUtils.best3Of5 only yields a value when it finds exactly five time=
	 * samples.
	 */
	String PING_PARAMS = "-c 5";
	String[] PING_ARGS = new String[] { PING_CMD, PING_PARAMS, PING_URL };

	/**
	 * These paths begin with "/" and carry no host.
	 */
	String URL_DL_PART_50_MEGABYTE = "/testfolder/testvec_51200.bin";
	String URL_DL_PART_100_MEGABYTE = "/testfolder/testvec_100M.bin";
	String URL_UL_PART = "/testfolder/ds3jhgs7.php";

	/**
	 * Progress and completion codes are grouped by hundreds per task: 1xx downlink, 2xx uplink,
	 * 3xx ping, 4xx web load, 7xx video, 8xx and 9xx multi-connection. A new code should stay
	 * inside its task's block.
	 */
	int PRE_TASK_DONE = 10;
	int PRE_TASK_UPDATE = 11;
	int SERVER_CONFIG_TASK_DONE = 1000;
	int SERVER_CONFIG_TASK_UPDATE = 1001;
	int TASKS_DONE = 1;
	int PING_DONE = 300;
	int PING_START = 301;
	int PING_INIT = 302;
	int PING_RUNNING = 303;
	int PING_FINISHED = 304;
	int WEB_LOAD_DONE = 400;
	int WEB_LOAD_START = 401;
	int WEB_LOAD_INIT = 402;
	int WEB_LOAD_FINISHED = 403;
	int FEEDBACK_REQ_SENT = 600;
	int FEEDBACK_REQ_RECEIVED = 601;
	int VIDEO_LOAD_DONE = 700;
	int VIDEO_LOAD_START = 701;
	int VIDEO_LOAD_INIT = 702;
	int VIDEO_LOAD_FINISHED = 703;
	int VIDEO_POLL = 704;
	int VIDEO_QUERY_STREAM = 705;
	int VIDEO_OBTAIN_STREAM = 706;

	int UPNP_QUERY = 99;

	int DL_SAMPLE_START = 101;
	int DL_SAMPLE_CAPACITY = 256;
	int DL_SAMPLE_DONE = 100;
	int DL_SAMPLE_FINISHED = 103;
	int DL_SAMPLE_RECEIVED = 102; // used if a http downlink data is received
	int DL_SAMPLE_API = 104;
	int UL_SAMPLE_START = 201;
	int UL_SAMPLE_CAPACITY = 512;
	int UL_SAMPLE_DONE = 200;
	int UL_SAMPLE_FINISHED = 203;
	int UL_SAMPLE_RECEIVED = 202;// used if a http uplink response is received
	int UL_SAMPLE_API = 204;
	int UL_RESPONE_FIRST = 205;
	int UL_RESPONE_SECOND = 206;
	int HTTP_PING_START = 312;
	int HTTP_PING_INIT = 311;
	int HTTP_PING_DONE = 310;
	int HTTP_PING_FINISHED = 313;
	int AVG_SAMPLE_COUNT = 15;
	int CLOCK_UPDATE = 20;
	int ON_RESUME = 21;
	int DL_MULTI_DONE = 800;
	int DL_MULTI_FINISHED = 803;
	int DL_MULTI_RECEIVED = 802;// used if a http downlink data is received
	int UL_MULTI_DONE = 900;
	int UL_MULTI_FINISHED = 903;
	int UL_MULTI_RECEIVED = 902;// used if a http uplink response is received
	// test parameters
	int VIDEO_TEST_TIMEOUT = 60000; // 60s
	/**
	 * Half of VIDEO_TEST_TIMEOUT (60000 ms).
	 */
	int VIDEO_TEST_TIMEOUT_START = 30000; // 30s
	int ENV_APPEND = 24;
	int TASK_TIME_GAP = 1000; // 1s , test time gap
	int TASK_TIME_GAP_SHORT = 500; // 0.5s
	int HTTP_PING_LOOP = 5;
	int SAMPLE_PROGRESS_INTERVAL = 100; // in ms
	/**
	 * Ordered from largest to smallest and ends at 0.
	 */
	final static int[] CLOCK_VALUES = { 54000, 18000, 6000, 2000, 1000, 500, 0 };
	/** Interval between speed test uplink samples in milliseconds */
	int UPLINK_SAMPLE_INTERVAL = 100;
	/** Interval between speed test downlink samples in milliseconds */
	int DOWNLINK_SAMPLE_INTERVAL = 100; // 100 ms

	// Error codes =============================================================
	int ERROR_CANCEL_BY_USER = 500;
	/**
	 * Error codes run from 500 to 511. STHttpTask treats 0 as no error, and STHttpConnectionResult
	 * uses -1 as its unset value.
	 */
	int ERROR_BAD_URL = 501;
	int ERROR_CONNECTION_FAILED = 502;
	int ERROR_BAD_INPUT_STREAM = 503;
	int ERROR_BAD_OUTPUT_STREAM = 504;
	int ERROR_TRANSMISSION_FAILED = 505;
	int ERROR_PING_FAILED = 506;
	int ERROR_WEB_LOAD = 507;
	int ERROR_OPEN_CONN_FAILED = 508;
	int ERROR_SET_REQUEST_FAILED = 509;
	int ERROR_ZIP_DEFLATE_FAILED = 510;
	int ERROR_GET_RES_CODE_FAILED = 511;

	// Downlink test parameters ================================================
	/** Duration limit of the downlink test */
	int DOWNLINK_DURATION_MAX = 10000;
	/** Maximum chunk size of the downlink test */
	int DOWNLINK_MAX_CHUNK_SIZE = 128 * 1024;

	// Uplink test parameters ==================================================
	/**
	 * Duration limit of the uplink test:10 seconds
	 */
	int UPLINK_DURATION_MAX = 10 * 1000;
	/**
	 * Maximum chunk size of the uplink test: 600 kByte
	 */
	int UPLINK_MAX_CHUNK_SIZE = 600 * 1024;
	/**
	 * The minimum chunk size of the uplink test: 12 kByte
	 */
	int UPLINK_MIN_CHUNK_SIZE = 12 * 1024;

	// Parameters defining how much data is transferred in downlink and uplink
	// tests
	int TRANSFER_DATA_MAX_25MB = 25 * 1024 * 1024;
	/**
	 * 100 * 1024 * 1024 = 104857600 bytes, which is still within int range (2147483647). A 2048 MB
	 * constant written the same way would overflow.
	 */
	int TRANSFER_DATA_MAX_50MB = 50 * 1024 * 1024;
	int TRANSFER_DATA_MAX_100MB = 100 * 1024 * 1024;

	/**
	 * 1024 bytes, smaller than UPLINK_MIN_CHUNK_SIZE (12288).
	 */
	int UPLINK_CHUNK_SIZE = 1 * 1024;
	/**
	 * Expected size of the response the uplink test receives from the server
	 * [Bytes]
	 */
	int UPLINK_RESPONSE_SIZE = 10;

	String URL_HTTP_PING_NEW = "http://www.google.com/favicon.ico";

}
