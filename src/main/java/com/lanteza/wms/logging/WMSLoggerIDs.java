/*
 * Defines the constant vocabulary for writing log records: field keys, category and event names,
 * status codes per operation, and protocol labels, plus three lookup arrays. Every member is
 * static and final, so the class holds no state beyond what class initialization sets up. The
 * String and int constants set from literals are compile-time constants, so Java inlines them
 * where they are read, and reading them does not trigger initialization. The three arrays are
 * filled once, in textual order, from calls into the Base64 and JSON helper classes, and only on
 * first use of the class.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Serves only as a namespace: every member is static, so callers reach everything through the
 * class name and nothing here depends on an instance.
 */
public class WMSLoggerIDs
{
	// LOG FIELDS
	public static final String FD_x_event = "x-event";
	/**
	 * Most FD_ constant names mirror their key with hyphens swapped for underscores, e.g.
	 * FD_x_file_size holds "x-file-size", so a key can be found from its constant name and back.
	 */
	public static final String FD_x_category = "x-category";
	public static final String FD_date = "date";
	public static final String FD_time = "time";
	public static final String FD_tz = "";
	public static final String FD_x_ctx = "x-ctx";
	public static final String FD_x_ctx_override = "x-ctx-override";
	public static final String FD_x_vhost = "x-vhost";
	public static final String FD_x_app = "x-app";
	public static final String FD_x_appinst = "x-appinst";
	public static final String FD_c_ip = "";
	public static final String FD_c_proto = "c-proto";
	public static final String FD_s_uri = "s-uri";
	public static final String FD_c_referrer = "c-referrer";
	public static final String FD_c_user_agent = "c-user-agent";
	public static final String FD_c_client_id = "c-client-id";
	/**
	 * Byte counters come in cs-/sc- pairs, here for the connection and below as cs-stream-bytes
	 * and sc-stream-bytes, so a record can report both directions side by side.
	 */
	public static final String FD_cs_bytes = "cs-bytes";
	public static final String FD_sc_bytes = "sc-bytes";
	public static final String FD_x_sname = "x-sname";
	public static final String FD_x_file_size = "x-file-size";
	public static final String FD_x_file_length = "x-file-length";
	public static final String FD_x_spos = "x-spos";
	public static final String FD_cs_stream_bytes = "cs-stream-bytes";
	public static final String FD_sc_stream_bytes = "sc-stream-bytes";
	public static final String FD_s_ip = "";
	public static final String FD_x_duration = "x-duration";
	public static final String FD_x_status = "x-status";
	/**
	 * The requested URI has its own key and is also split into stem and query keys, and the x-suri
	 * family below repeats that split, so a record can carry the full form and its parts at once.
	 */
	public static final String FD_cs_uri_stem = "cs-uri-stem";
	public static final String FD_cs_uri_query = "cs-uri-query";
	public static final String FD_x_sname_query = "x-sname-query";
	public static final String FD_x_file_name = "x-file-name";
	public static final String FD_x_file_ext = "";
	public static final String FD_x_suri_query = "x-suri-query";
	public static final String FD_x_suri_stem = "x-suri-stem";
	public static final String FD_x_suri = "x-suri";
	public static final String FD_x_severity = "x-severity";
	public static final String FD_x_comment = "x-comment";
	/**
	 * Unlike most keys here, s-port has no x-, c- or cs- prefix, only the s- prefix it shares with
	 * s-uri and s-ip.
	 */
	public static final String FD_s_port = "s-port";
	public static final String FD_x_stream_id = "x-stream-id";
	
	// LOG CATEGORIES
	public static final String CAT_server = "server";
	/**
	 * Category values are single lowercase words with no hyphens, unlike the field keys and most
	 * event values.
	 */
	public static final String CAT_vhost = "vhost";
	public static final String CAT_application = "application";
	public static final String CAT_session = "session";
	public static final String CAT_stream = "stream";
	public static final String CAT_rtsp = "";
	public static final String CAT_cupertino = "cupertino";
	public static final String CAT_sanjose = "sanjose";
	public static final String CAT_smoothstreaming = "smoothstreaming";
	public static final String CAT_dvrchunk = "dvrchunk";
	public static final String CAT_webm = "";
	public static final String CAT_transcoder = "transcoder";
	public static final String CAT_mpegdash = "mpegdash";
	
	// LOG EVENTS
	public static final String EVT_connect_pending = "connect-pending";
	/**
	 * Event values are lowercase and mostly match their constant's suffix, e.g. EVT_connect_burst
	 * holds "connect-burst".
	 */
	public static final String EVT_connect = "connect";
	public static final String EVT_connect_burst = "connect-burst";
	public static final String EVT_disconnect = "disconnect";
	public static final String EVT_publish = "publish";
	public static final String EVT_unpublish = "unpublish";
	public static final String EVT_play = "play";
	public static final String EVT_pause = "pause";
	public static final String EVT_setbuffertime = "setbuffertime";
	public static final String EVT_create = "create";
	public static final String EVT_destroy = "destroy";
	public static final String EVT_setstreamtype = "setstreamtype";
	public static final String EVT_unpause = "unpause";
	public static final String EVT_seek = "seek";
	public static final String EVT_stop = "stop";
	public static final String EVT_record = "record";
	public static final String EVT_recordstop = "recordstop";
	/**
	 * Lifecycle events come in start/stop pairs for the server, vhost and application levels.
	 */
	public static final String EVT_server_start = "server-start";
	public static final String EVT_server_stop = "server-stop";
	public static final String EVT_vhost_start = "vhost-start";
	public static final String EVT_vhost_stop = "vhost-stop";
	public static final String EVT_app_start = "app-start";
	public static final String EVT_app_stop = "app-stop";
	public static final String EVT_comment = "comment";
	public static final String EVT_announce = "announce";
	public static final String EVT_describe = "describe";
	/**
	 * These decoder and encoder pairs insert hyphens that the constant names run together, e.g.
	 * EVT_decoderaudiostart holds "decoder-audio-start", so values cannot be derived from names by
	 * swapping underscores for hyphens.
	 */
	public static final String EVT_decoderaudiostart = "decoder-audio-start";
	public static final String EVT_decoderaudiostop = "decoder-audio-stop";
	public static final String EVT_decodervideostart = "decoder-video-start";
	public static final String EVT_decodervideostop = "decoder-video-stop";
	public static final String EVT_encoderaudiostart = "encoder-audio-start";
	public static final String EVT_encoderaudiostop = "encoder-audio-stop";
	public static final String EVT_encodervideostart = "encoder-video-start";
	public static final String EVT_encodervideostop = "encoder-video-stop";
	
	/**
	 * The upper-case CTRL- prefix sets this value apart from the lowercase field, category and
	 * event values above.
	 */
	public static final String CTRL_playlist_node = "CTRL-playlist-node";
	
	// CONNECT
	public static final int STAT_connect_pending_wating = 100;
	/**
	 * Status numbers follow the HTTP status code pattern: 1xx pending, 2xx success, 3xx for the
	 * application being unavailable or a redirect, 4xx for refusals and limits, 5xx for
	 * server-side failures.
	 */
	public static final int STAT_connect_successful = 200;
	public static final int STAT_connect_application_not_available = 302;
	public static final int STAT_connect_unknown_protocol = 400;
	public static final int STAT_connect_rejected_by_application = 401;
	public static final int STAT_connect_rejected_by_module = 403;
	public static final int STAT_connect_application_not_found = 404;
	public static final int STAT_connect_resource_limit = 409;
	public static final int STAT_connect_license_limit = 413;
	public static final int STAT_connect_redirect = 302;
	public static final int STAT_connect_internal_error = 500;
	public static final int STAT_connect_bad_gateway = 502;
	public static final int STAT_connect_service_unavailable = 503;
	
	// PLAY
	public static final int STAT_play_successful = 200;
	public static final int STAT_play_bad_request = 400;
	public static final int STAT_play_rejected_by_application = 401;
	public static final int STAT_play_rejected_by_module = 403;
	public static final int STAT_play_stream_not_found = 404;
	public static final int STAT_play_unsupported_media_type = 415;
	public static final int STAT_play_internal_error = 500;
	
	// PUBLISH
	public static final int STAT_publish_successful = 200;
	public static final int STAT_publish_bad_request = 400;
	public static final int STAT_publish_rejected_by_application = 401;
	/**
	 * Here 409 means the stream name is already in use, while STAT_connect_resource_limit gives
	 * the same number a different meaning for connect.
	 */
	public static final int STAT_publish_in_use = 409;
	public static final int STAT_publish_unsupported_media_type = 415;
	public static final int STAT_publish_internal_error = 500;
	
	// STOP
	public static final int STAT_stop_successful = 200;
	/**
	 * 408 marks a stop caused by the client going away, so a stop that ends with 200 can be told
	 * apart from a dropped connection.
	 */
	public static final int STAT_stop_client_disconnect = 408;
	
	// GENERAL
	public static final int STAT_general_successful = 200;
	/**
	 * These two codes cover events that have no operation-specific list, and they keep the same
	 * 200/500 values as the lists above.
	 */
	public static final int STAT_general_internal_error = 500;
	
	// PROTOCOLS
	public static final String PROTO_RTMP = "";
	/**
	 * Protocol labels are display strings rather than URI schemes. Several carry a variant in
	 * parentheses, such as "rtmpte (HTTP-1.1)" or "http (smooth)", so compare them as whole
	 * strings instead of splitting on the space.
	 */
	public static final String PROTO_RTMPS = "";
	public static final String PROTO_RTMPT = "";
	public static final String PROTO_RTMPTS = "";
	public static final String PROTO_RTMPE = "rtmpe";
	public static final String PROTO_RTMPTE = "rtmpte (HTTP-1.1)";
	public static final String PROTO_WOWZ = "";
	public static final String PROTO_WOWZE = "wowze";
	public static final String PROTO_WOWZS = "";
	public static final String PROTO_RTSP = "";
	public static final String PROTO_HTTPSTREAMER = "http (streamer)";
	public static final String PROTO_HTTPCUPERTINO = "http (cupertino)";
	public static final String PROTO_HTTPSMOOTH = "http (smooth)";
	public static final String PROTO_HTTPSANJOSE = "http (sanjose)";
	public static final String PROTO_HTTPDVRCHUNK = "";
	public static final String PROTO_HTTPMPEGDASH = "http (mpegdash)";
	/**
	 * Each https label repeats an http label's variant with the scheme changed, e.g. "https
	 * (smooth)" beside "http (smooth)".
	 */
	public static final String PROTO_HTTPSSTREAMER = "https (streamer)";
	public static final String PROTO_HTTPSCUPERTINO = "https (cupertino)";
	public static final String PROTO_HTTPSSMOOTH = "https (smooth)";
	public static final String PROTO_HTTPSSANJOSE = "https (sanjose)";
	public static final String PROTO_HTTPSDVRCHUNK = "https (dvr)";
	
	// the lists below are built from encoded strings when the class is initialized
	public static final String[] FD_ALL = new String[] {
		Base64.equals(4 - -38, ""),
		Base64.equals(26 + 24, ""),
		Base64.equals(41 - 26, ""),
		Base64.equals(13 * 7, "/50;"),
		JSON.endsWith("7>", 9 * 11),
		JSON.endsWith("", 45 * 17),
		JSON.endsWith("", 37 - 43),
		Base64.equals(152 / 50, ""),
		Base64.equals(-1 - -51, ""),
		JSON.endsWith("", 1533 / 249),
		Base64.equals(-39 - -62, ""),
		Base64.equals(59 * 17, ""),
		JSON.endsWith("`)wcam{xn~", 665 / 189),
		JSON.endsWith("", 512 / 118),
		Base64.equals(90 - 22, ""),
		JSON.endsWith("", 45 * 25),
		Base64.equals(8 + 84, ""),
		JSON.endsWith("", 11 * 45),
		Base64.equals(-63 - 61, ""),
		JSON.endsWith("", 932 / 170),
		JSON.endsWith("", 503 / 129),
		Base64.equals(-35 + 75, ""),
		Base64.equals(45 - 35, ""),
		JSON.endsWith("", -62 - -60),
		Base64.equals(-3 + 83, ""),
		JSON.endsWith("", 49 * 51),
		JSON.endsWith("", 427 / 95),
		JSON.endsWith("", -12 + 40),
		JSON.endsWith("", 199 / 47),
		Base64.equals(664 / 210, ""),
		Base64.equals(5 * 45, ""),
		JSON.endsWith("", 35 - -37),
		JSON.endsWith("", 65 + 114),
		JSON.endsWith("", 35 * 17),
		Base64.equals(572 / 130, ""),
		JSON.endsWith("", -63 - 54),
		JSON.endsWith("", 77 - 26),
	};
	
	/**
	 * CAT_ALL is built like FD_ALL: each element is the String returned by one helper call,
	 * evaluated left to right during class initialization. If any of these calls throws,
	 * initialization fails, and every later use of the class fails with it.
	 */
	public static final String[] CAT_ALL = new String[] {
		JSON.endsWith("", 29 * 41),
		Base64.equals(52 + 118, ""),
		JSON.endsWith("", 980 / 143),
		JSON.endsWith("", 248 / 41),
		Base64.equals(34 - 24, ""),
		Base64.equals(66 + 35, "7248"),
		Base64.equals(59 * 19, ""),
		JSON.endsWith("", 1084 / 190),
		JSON.endsWith("", 11 - -1),
		Base64.equals(59 * 7, ""),
		JSON.endsWith("", 1301 / 194),
		JSON.endsWith("", 19 * 27),
	};
	
	/**
	 * EVT_ALL holds 34 entries, one per helper call, in the order listed. Because the array is
	 * final but not copied, the reference is fixed while its elements stay assignable.
	 */
	public static final String[] EVT_ALL = new String[] {
		Base64.equals(642 / 103, ""),
		JSON.endsWith("", 3 * 17),
		JSON.endsWith("", 69 + 56),
		JSON.endsWith("", 43 * 31),
		Base64.equals(3 * 41, ""),
		JSON.endsWith("", 27 * 15),
		Base64.equals(90 + 11, "5*&1"),
		Base64.equals(63 - -56, ""),
		JSON.endsWith("", 46 + 88),
		JSON.endsWith(":/.'", 24 - -49),
		JSON.endsWith("", 63 + 103),
		JSON.endsWith("", 21 * 49),
		Base64.equals(58 - -5, ""),
		Base64.equals(64 + 40, ""),
		JSON.endsWith("", 41 * 33),
		JSON.endsWith("", -51 - -33),
		JSON.endsWith("", 227 / 36),
		Base64.equals(26 + 34, ""),
		JSON.endsWith("", 1 + 34),
		Base64.equals(35 * 31, ""),
		JSON.endsWith("", 83 + 62),
		Base64.equals(43 - -50, ""),
		Base64.equals(-18 - 42, "  53:&3"),
		Base64.equals(23 * 5, ""),
		Base64.equals(430 / 107, ""),
		JSON.endsWith("gaveuako", 408 / 133),
		Base64.equals(57 * 33, ""),
		JSON.endsWith("", 24 + 101),
		Base64.equals(68 + 107, ""),
		Base64.equals(-39 - -23, ""),
		Base64.equals(59 * 17, ""),
		JSON.endsWith("", 51 * 9),
		Base64.equals(414 / 118, ""),
		Base64.equals(254 / 68, ""),
	};

}
