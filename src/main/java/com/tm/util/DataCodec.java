package com.tm.util;

import android.support.annotation.Nullable;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Formatter;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.tm.monitoring.CoreMediator;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless byte, hex, gzip, JSON and CRC helpers; every member is static.
 */
public final class DataCodec 
{
	private static final long	crcInitilValue	= 0xffffffffffffffffL;
	private static final long	crcPoly64		= 4823603603198064275L;
	private static final long	crcTopBit		= 0x8000000000000000L;

	/**
	 * crcTable[i] is the register after eight shifts starting from i in the top byte. crcTable8[i]
	 * holds the eight top bits seen along the way, first bit highest. Both depend only on the top
	 * byte, because the low 56 bits cannot reach bit 63 within eight shifts.
	 */
	private static final long[] crcTable		= new long[256];
	private static final byte[] crcTable8		= new byte[256];

	/**
	 * Initializes the table for fast CRC calculation
	 */
	static
	{
		for (int i = 0; i < 256; i++)
		{
			byte crc2 = 0;
			long crc = ((long) i) << 56;

			for (int j = 0; j < 8; j++)
			{
				crc2 <<= 1;
				if ((crc & crcTopBit) != 0)
				{
					crc2 |= 1;
					crc = (crc << 1) ^ crcPoly64;
				}
				else
				{
					crc = (crc << 1);
				}
			}

			crcTable[i] = crc;
			crcTable8[i] = crc2;
		}
	}

	/**
	 * Compresses the passed data using GZIP compression
	 * 
	 * @param data
	 *            uncompressed input data
	 * @return compressed output data (whatever was written in case of a compression problem)
	 *         or NULL if no data was passed
	 */
	public static byte[] gzipCompress(byte[] data)
	{
		if (data != null)
		{
			byte[] result = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);
			GZIPOutputStream gzos = null;
			try
			{
				gzos = new GZIPOutputStream(baos);
				gzos.write(data);
				// finish() writes the remaining deflate output and the gzip trailer; without it
				// the bytes taken below would be cut short.
				gzos.finish();
			}
			catch (Exception e)
			{
			}
			finally
			{
				if (baos != null)
				{
					// Read in finally, so a failed write still returns the bytes produced so far
					// rather than null.
					result = baos.toByteArray();
				}
				closeQuietly(baos);
				closeQuietly(gzos);
			}
			return result;
		}
		else
		{
			return null;
		}
	};

	/**
	 * Decompresses the passed data using GZIP compression
	 * 
	 * @param data
	 *            compressed input data
	 * @return uncompressed output data or NULL in case of a compression problem
	 */
	public static byte[] gzipDecompress(byte[] data)
	{
		byte[] result = null;
		if (data != null)
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			// Ten times the input only sizes the first buffer; the stream grows past it as needed.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length * 10);
			BufferedInputStream bis = null;
			GZIPInputStream gzis = null;
			try
			{
				bis = new BufferedInputStream(bais);
				gzis = new GZIPInputStream(bis);

				int length;
				byte[] buffer = new byte[10000];
				while ((length = gzis.read(buffer)) > 0)
				{
					baos.write(buffer, 0, length);
				}

				result = baos.toByteArray();
			}
			catch (Exception e)
			{
				// Corrupt or non-gzip input ends here, and the method returns null.
				Logger.logException("RO.Tools", e, "gzip_uncompress");
			}
			finally
			{
				closeQuietly(bais);
				closeQuietly(baos);
				closeQuietly(bis);
				closeQuietly(gzis);
			}
		}

		return result;
	};
	
	/**
	 * Helper method in order to obtain a string array from JSON
	 * @param obj	JSON object
	 * @param key	parent jsonFields label
	 * @param def	default value
	 */
	public static String[] getStringArray(JSONObject obj, String key, String[] def)
	{
		String[] result = def;
		try
		{
			if (obj != null && obj.has(key))
			{
				JSONArray names = obj.getJSONArray(key);
				String[] nameStrs = new String[names.length()];
				
				for (int i=0; i<nameStrs.length; ++i)
				{
					nameStrs[i] = names.getString(i); 
				}
				// Assigned only after every element was read, so a failure midway returns def, not
				// a partial array.
				result = nameStrs;
			}
		}
		catch (Exception e)
		{
			CoreMediator.reportException(e);
		}
		return result;
	}
	
	/**
	 * Converts a native object array into a JSON array
	 */
	public static JSONArray toJsonArray(Object[] items)
	{
		JSONArray result = new JSONArray();
		// Null input gives an empty array, never null.
		if (items != null)
		{
			try
			{
				result = new JSONArray(Arrays.asList(items));
			}
			catch (Exception e)
			{
				CoreMediator.reportException(e);
			}
		}
		return result;
	}

	/**
	 * Hashes the incoming byte stream using SHA-1 and converts the result into hex instead of
	 * binaries
	 * 
	 * @param data
	 *            incoming byte stream
	 * @return hashed byte stream encoded as HEX
	 */
	public static byte[] sha1Hex(byte[] data)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			digest.update(data);
			// Returns the 40 hex characters as bytes, not the 20 raw digest bytes; any failure
			// yields an empty array.
			return bytesToHex(digest.digest()).getBytes();
		}
		catch (Exception e)
		{
			return new byte[0];
		}
	};

	/**
	 * Converts a 64bit long into hex. The long can represent
	 * either being a value in hex or a timestamp.
	 * 
	 * @param val  long value that is formatted into hex
	 * @param isTimestamp  boolean representing if a value is a timestamp
	 * @return long value formatted into hex
	 */
	public static String formatHex(long val, boolean isTimestamp)
	{
		if (isTimestamp)
		{
			return DateHelper.formatHexTime(val);
		}
		else
		{
			return Long.toHexString(val);
		}
	}

	/**
	 * Converts a 64bit long into hex. Negative values are saturated to Long.MAX_VALUE; the value is
	 * written using 16, 32 or 64 bit depending on its size, a zero value is not written at all.
	 * 
	 * @param formatter
	 *            formatter the hex value is appended to
	 * @param val
	 *            long value that is formatted into hex
	 * @param prep
	 *            previous state that is shifted by two bits
	 * @return byte representation of the formater state
	 */
	public static byte formatVarLong(Formatter formatter, long val, byte prep)
	{
		// Without this a negative value would fail the val > 0 test and be dropped like zero; now
		// it is written as 7fffffffffffffff with code 3.
		if (val < 0)
		{
			val = Long.MAX_VALUE;
		}

		// The byte carries up to four two-bit width codes, newest in the low bits, and a fifth
		// call shifts the oldest out. Code 0 means nothing was written, 1 four digits, 2 eight, 3
		// sixteen. Example: prep 1 and val 70000 give mask 6 and append "00011170".
		byte mask = (byte) (prep << 2);
		if (val > 0L)
		{
			if (val <= 65535L)
			{
				mask |= 1;
				formatter.format("%04x", val);
			}
			else if (val <= 4294967295L)
			{
				mask |= 2;
				formatter.format("%08x", val);
			}
			else
			{
				mask |= 3;
				formatter.format("%016x", val);
			}
		}

		return mask;
	}

	/**
	 * Calculates a CRC-64 checksum for a byte array
	 * 
	 * @param data
	 *            byte array
	 * @return CRC-64 as String
	 */
	private static String crc64Hex(byte[] data)
	{
		// MSB-first CRC-64 over crcPoly64, register starting at all ones, no final XOR, printed as
		// 16 lowercase hex digits. crc64Value runs the same loop.
		int idx = 0, busIdx = 0;
		long crc = crcInitilValue;
		for (int dataLength = data.length; busIdx < dataLength; busIdx++)
		{
			byte dbyte = data[idx++];

			for (int i = 0; i < 8; i++)
			{
				boolean dataBit = (dbyte & 0x80) != 0;
				dbyte <<= 1;

				boolean crcBit = (crc & crcTopBit) != 0;
				crc <<= 1;

				if (dataBit ^ crcBit)
				{
					crc ^= crcPoly64;
				}
			}
		}

		return String.format("%016x", crc);
	}
	
	/**
	 * Encoding 0 parses str as hex, 1 takes its UTF-8 bytes, any other value the platform default
	 * charset.
	 */
	static String crc64Encoded(String str, int encoding)
	{
		byte[] data;
		if (encoding == 0)
		{
			data = hexToBytes(str);
		}
		else if (encoding == 1)
		{
			try 
			{
				data = str.getBytes("utf-8");
			}
			catch (UnsupportedEncodingException e) 
			{
				data = str.getBytes();
			}
		}
		else
		{
			data = str.getBytes();
		}
		return DataCodec.crc64Hex(data);
	}
	
	/**
	 * Same CRC as crc64Hex over the hex-decoded string, returned as a number instead of text.
	 */
	static long crc64Value(String str)
	{
		int idx = 0, busIdx = 0;
		byte[] data = hexToBytes(str);
		long crc = crcInitilValue;
		for (int dataLength = data.length; busIdx < dataLength; busIdx++)
		{
			byte dbyte = data[idx++];

			for (int i = 0; i < 8; i++)
			{
				boolean dataBit = (dbyte & 0x80) != 0;
				dbyte <<= 1;

				boolean crcBit = (crc & crcTopBit) != 0;
				crc <<= 1;

				if (dataBit ^ crcBit)
				{
					crc ^= crcPoly64;
				}
			}
		}
		
		return Long.valueOf(crc);
	}
	
	/**
	 * Expects an even number of hex digits; with an odd length charAt(i + 1) throws. Upper- and
	 * lowercase digits are both read.
	 */
	private static byte[] hexToBytes(String str)
	{
		int length = str.length();
		
		byte[] bytes = new byte[length / 2];
		for (int i=0; i<length; i+=2) 
		{
			int b = (Character.digit(str.charAt(i), 16) << 4)
					+  Character.digit(str.charAt(i+1), 16);
			bytes[i/2] = (byte) b;
		}
		return bytes;
	}

	static String xorDecodeHex(String msg, long seed)
	{
		byte[] bytes = hexToBytes(msg);
		
		xorKeystream(bytes, 0, bytes.length, seed);
		
		return bytesToHex(bytes);
	}
	
	/**
	 * Each step shifts the register left once, emitting its old top bit and folding in crcPoly64
	 * when that bit was set; eight steps make one byte. XOR undoes itself, so the same genesis
	 * encodes and decodes. The caller must keep offset + count within data.
	 */
	static void xorKeystream(byte[] data, int offset, int count, long genesis)
	{
		long prevValue = genesis;
		int curIndex = offset;
		int limit = offset + count;
		while (curIndex < limit)
		{
			byte dbit = 0;
			
			for (int i=0; i<8; ++i)
			{
				if ((prevValue & crcTopBit) != 0) 
		        {  
					dbit = (byte) ((dbit << 1) | 1);
					prevValue = (prevValue << 1) ^ crcPoly64;
		        }
		        else  
		        {
		        	dbit = (byte) (dbit << 1);
		        	prevValue = (prevValue << 1);
		        }
			}
			
			data[curIndex++] ^= dbit;
		}
	}
	
	private static final String HEX_CHARS="0123456789ABCDEF";
	
	public static String bytesToHex(byte[] data) 
	{
		if (data==null) 
		{
			return null;
	    }
		else 
		{
			int len=data.length;
			StringBuilder sb=new StringBuilder(len*2);
	        for (int i = 0; i < len; ++i) 
	        {
	        	// Uppercase output; hexToBytes reads either case, so hex round trips hold.
	        	sb.append(HEX_CHARS.charAt((data[i]&0xF0)>>4));
	        	sb.append(HEX_CHARS.charAt((data[i] &0x0F)));
	        }
	        return sb.toString();
	    }
	}	
	
	/**
	 * Table-driven form of xorKeystream that yields the same bytes for the same genesis, one table
	 * lookup per byte. It stops at the array end.
	 */
	public static void xorKeystreamAdd(byte[] data, int offset, int count, long genesis)
	{
		long prevValue = genesis;
		int limit = Math.min(data.length, offset + count);
		int curIndex = offset;
		
		while (curIndex < limit)
		{
			int dbyte = (int) ((prevValue >> 56) & 255);
			prevValue = (prevValue << 8) ^ crcTable[dbyte];
			data[curIndex++] ^= crcTable8[dbyte];
		}
	}

	/**
	 * Converts coordinates into a specific key value
	 * 
	 * @param lat
	 *            geographic latitude coordinate [deg]
	 * @param lon
	 *            geographic longitude coordinate [deg]
	 * @return key having six decimal accuracy by multiplying the coordinates with 1000000 and
	 *         performing a bit shift operation by 32 bit
	 */
	public static long coordsToKey(double lat, double lon)
	{
		// The cast truncates toward zero, so latitude 48.1234567 becomes 48123456. Latitude lands
		// in the low 32 bits, longitude in the high.
		return packInts((int) (lat * 1E6), (int) (lon * 1E6));
	};

	/**
	 * Encodes the passed data string
	 * 
	 * @param data
	 *            data string representation that needs to be encoded
	 * @return encoded byte stream or an empty array if the encoding fails
	 */
	public static byte[] encodeString(String data)
	{
		return encodeStringWithMode(data, -1);
	}
	
	/**
	 * Encodes the passed data string using the given mode
	 * 
	 * @param data
	 *            data string representation that needs to be encoded
	 * @param mode
	 * 			  encoding mode
	 * @return encoded byte stream or an empty array if the encoding fails
	 */
	public static byte[] encodeStringWithMode(String data, int mode)
	{
		byte[] result;
		try
		{
			result = NetworkRequests.get(data, "", mode);
		}
		catch (Exception e)
		{
			CoreMediator.reportException(e);
			
			result = new byte[0];
		}
		return result;
	}
	
	/**
	 * Builds an encoded byte array in base64 and prepends the first 16 bytes of an SHA-1 checksum
	 */
	public static byte[] encodeWithChecksum(String data)
	{
		// data.getBytes() uses the platform default charset.
		byte[] base64Data = Base64.encode(data.getBytes(), Base64.NO_WRAP);
		byte[] result = null;
		try 
		{
			// sha1Hex returns hex text, so the 16 bytes copied are its first 16 hex characters,
			// covering 8 digest bytes. An empty sha1Hex result makes arraycopy throw, and null is
			// returned.
			byte[] hasData = sha1Hex((new String(base64Data) + "SALT_PLACEHOLDER").getBytes());
			result = new byte[base64Data.length + 16];
			System.arraycopy(hasData, 0, result, 0, 16);
			System.arraycopy(base64Data, 0, result, 16, base64Data.length);
		}
		catch (Exception e) 
		{
		} 
		return result;
	}
	
	public static String prefixWithAppId(String msg)
	{
		return CoreMediator.getAppId() + "_" + msg;
	}

	/**
	 * Closes a stream responsible for handling IO data
	 * 
	 * @param closeable  the closeable object
	 */
	public static void closeQuietly(@Nullable Closeable closeable)
	{
		if (closeable == null)
			return;
		try
		{
			closeable.close();
		}
		catch (IOException e)
		{
			// Ignore
		}
	}
	
	/**
	 * Removes escape chars from a JSON string
	 */
	public static String unescapeJson(String text) 
	{
		// Only escaped quotes are undone and quotes wrapping braces removed; other escapes such as
		// \n stay as they are.
		return text.replace("\\\"","\"").replace("\"{", "{").replace("}\"","}");
	}
	
	/**
	 * Shifts an 32bit numeric and packs it together with another 32bit numeric
	 * @param x  low order 32bit numeric
	 * @param y  32bit numeric to be shifted
	 * @return 64bit signed numeric containing y and x
	 */
	public static long packInts(int x, int y) 
	{
        // Masking x stops a negative x from sign-extending over y: packInts(-1, 1) is
        // 0x00000001FFFFFFFF.
        return x & 0xFFFFFFFFL | ((long) y) << 32;
    }
}
