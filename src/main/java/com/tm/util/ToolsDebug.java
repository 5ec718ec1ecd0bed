package com.tm.util;

/**
 * Text forms of raw data for the debug messages.
 */
public class ToolsDebug {

	/**
	 * The bytes as hex, two digits each; a line break after every _bytesPerLine bytes (none for
	 * -1), and a space between the bytes of a line if _spaced.
	 */
	public static String byteArrayToFormattedString(byte[] _data, int _bytesPerLine, boolean _spaced) {
		final StringBuilder sb = new StringBuilder(_data.length * 3);
		for (int i = 0; i < _data.length; i++) {
			if (i > 0) {
				if (_bytesPerLine > 0 && i % _bytesPerLine == 0) {
					sb.append('\n');
				} else if (_spaced) {
					sb.append(' ');
				}
			}
			sb.append(Tools.getHex(new byte[] {_data[i]}));
		}
		return sb.toString();
	}
}
