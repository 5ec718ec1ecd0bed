/*
 * Holds one video stream description parsed from a text blob of tag=value pairs, and selects a
 * stream by resolution. parse reads each field with getTagValue and URL-decodes the url value.
 * getStream maps a resolution constant to an itag and returns the first stream whose URL contains
 * it.
 */
package com.tm.speedtest;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class VideoStream {
	String	Quality;
	String	URL;
	String	Type;
	String	Signature;
	String	iTag;
	String	Fallback_Host;
	
	String	HTTPQueryResponse = null;
	
	public static final int Res_1080p = 1;
	public static final int Res_720p = 2;
	public static final int Res_360p = 3;
	public static final int Res_240p = 4;
	public static final int Res_144p = 5;
	
	public String getURL() {
		return URL;
	}
	
	/**
	 * A missing tag leaves its field null. If the URL can't be decoded, the raw value is kept.
	 */
	public static VideoStream parse(String _value) {
		VideoStream result = new VideoStream();
		result.Quality = getTagValue("quality=", _value);
		result.iTag = getTagValue("itag=", _value);
		result.Signature = getTagValue("sig=", _value);
		
		// Get URL
		result.URL = getTagValue("url=", _value);
		if (result.URL != null) {
			try {
				result.URL = URLDecoder.decode(result.URL, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		result.Fallback_Host = getTagValue("fallback_host=", _value);
		return result;
	}
	
	/**
	 * For example, URL u and Signature s give u + "&signature=" + s; without a signature the URL
	 * alone is returned.
	 */
	public String getStreamURL() {
		return (Signature != null) ? URL + "&signature=" + Signature : URL;
	}
	
	private static String getTagValue(String _tag, String _stream) {
		String result = null;
		// Find the end of the tag value
		int start = _stream.indexOf(_tag);
		int end1 = _stream.indexOf("\\u0026", start);
		int temp = _stream.indexOf("\\\\u0026", start);
		if (temp != -1 && temp < end1)
			end1 = temp;
		int end2 = _stream.indexOf(",", start);
		temp = _stream.indexOf("\\\"", start);
		if (temp != -1 && (temp < end2 || end2 == -1))
			end2 = temp;
		
		if (end1 == -1 && end2 == -1)
			end1 = _stream.length();
		else if ((end1 < end2 && end1 != -1) || end2 == -1)
			;
		else
			end1 = end2;
		
		if (start > -1 && end1 > -1 && _tag.length() + start < end1) {
			result = _stream.substring(_tag.length() + start, end1);
		}
		return result;
	}
	
	/**
	 * Writes each field on its own line, and null fields print as "null". A write failure is
	 * printed and not rethrown.
	 */
	public void dump(BufferedWriter _writer) {
		try {
			_writer.write("Quality: " + Quality);
			_writer.newLine();
			_writer.write("URL: " + URL);
			_writer.newLine();
			_writer.write("Fallback_Host: " + Fallback_Host);
			_writer.newLine();
			_writer.write("Type: " + Type);
			_writer.newLine();
			_writer.write("Signature: " + Signature);
			_writer.newLine();
			_writer.write("iTag: " + iTag);
			_writer.newLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Retrieve the first video stream whose URL carries the itag of the desired resolution.
	 * @param _res Requested resolution
	 * @return VideoStream, or null if none matches
	 */
	public static VideoStream getStream(List<VideoStream> streams, int _res) {
		String itag = null;
		
		// An unknown resolution leaves itag null, so null is returned without scanning the list.
		switch (_res) {
			case Res_240p:
				itag = "itag=36";
				break;
			case Res_1080p:
				itag = "itag=37";
				break;
			case Res_360p	:
				itag = "itag=18";
				break;
			case Res_720p:
				itag = "itag=22";
				break;
			case Res_144p:
				itag = "itag=17";
				break;
		}
		
		if (itag != null) {
			for (VideoStream stream : streams) {
				// Streams with no URL are skipped, and list order decides which match is returned.
				if (stream.URL != null && stream.URL.contains(itag))
					return stream;
			}		
		}
		
		return null;
	}
	

}
