package com.tm.util;

import android.net.Uri;

/**
 * Text forms of URIs.
 */
public class UriHelper {

	public static String uriToString(Uri uri) {
		return uri.toString();
	}
}
