package com.tm.util;

import android.net.Uri;

/**
 * Names the container of a YouTube stream from its format number ("itag") in the stream URL, for
 * the video test's report.
 */
public final class YoutubeRes {

	private YoutubeRes() {
	}

	/** The container of the stream, or "itag" and its number when unknown, or "" without one. */
	public static String getCodec(Uri uri) {
		String itag = uri.getQueryParameter("itag");
		if (itag == null) {
			return "";
		}
		switch (itag) {
			case "5":
			case "34":
			case "35":
				return "flv";
			case "13":
			case "17":
			case "36":
				return "3gp";
			case "18":
			case "22":
			case "37":
			case "38":
				return "mp4";
			case "43":
			case "44":
			case "45":
			case "46":
				return "webm";
			default:
				return "itag" + itag;
		}
	}
}
