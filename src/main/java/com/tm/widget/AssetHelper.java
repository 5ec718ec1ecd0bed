/*
 * Loads a text asset fully into memory, returning its lines each followed by '\n', or an empty
 * string when opening or reading fails.
 */
package com.tm.widget;

import android.content.res.AssetManager;

import com.tm.util.LOG;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

public abstract class AssetHelper
{

	private static final String TAG = "RO.AssetHelper";

	public static CharSequence readAsset(AssetManager assetManager,
			String filename)
	{
		// Declared outside the try so the finally block can close the reader even when open or
		// readLine throws.
		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new InputStreamReader(
					assetManager.open(filename)));
			String line;
			StringBuilder buffer = new StringBuilder();
			while ((line = in.readLine()) != null)
			{
				buffer.append(line).append('\n');
			}
			final String result = buffer.toString();
			LOG.dd(TAG, result);
			return result;

		}
		catch (Exception e)
		{
			// Any exception, including a missing asset, is logged and falls through to the
			// empty-string return.
			LOG.ee(TAG, "readEula: " + e.toString());
		}
		finally
		{
			closeStream(in);
		}
		return "";
	}

	private static void closeStream(Closeable stream)
	{
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (IOException e)
			{
			}
		}
	}

}
