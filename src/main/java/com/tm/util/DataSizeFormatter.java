package com.tm.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class DataSizeFormatter 
{
	/**
	 * Locale.US symbols keep the decimal separator a point on every device.
	 */
	private static DecimalFormat decimalFormat = new DecimalFormat("#####.##", new DecimalFormatSymbols(Locale.US));

	private static DecimalFormat integerFormat = new DecimalFormat("###", new DecimalFormatSymbols(Locale.US));
	
	private static DecimalFormat oneDecimalFormat = new DecimalFormat("##.#", new DecimalFormatSymbols(Locale.US));
	
	public enum FormatStyle
	{
		INTEGER, DECIMAL;
	}
	
	public enum SizeUnit
	{
		B,KB,MB,GB;
	}

	/**
	 * Formats the passed data size into a readable format e.g. 3 MB
	 * 
	 * @param dataSize
	 *            data size in bytes that must be formated
	 * @param formatStyle
	 * 			  determinate if the size should be shown in decimal or integer format
	 * @return readable data size
	 */
	public static String formatSize(double dataSize, FormatStyle formatStyle)
	{
		SizeUnit sizeUnit;
		
		// The unit is chosen from the magnitude while the sign is kept, so -2048 bytes gives "-2
		// KB".
		double dSize = Math.abs(dataSize);
		
		// Thresholds are powers of 1024; anything from 1024^3 up stays in GB.
		if(dSize < 1024.0)
		{
			sizeUnit = SizeUnit.B;
		}
		else if(dSize < 1024.0 * 1024)
		{
			dataSize /= 1024.0;
			sizeUnit = SizeUnit.KB;
		}
		else if(dSize < 1024.0 * 1024 * 1024)
		{
			dataSize /= 1024.0 * 1024;
			sizeUnit = SizeUnit.MB;
		}
		else
		{
			dataSize /= 1024.0 * 1024 * 1024;
			sizeUnit = SizeUnit.GB;
		}

		String data;
		if (formatStyle == FormatStyle.DECIMAL)
		{
			data = decimalFormat.format(dataSize);
		}
		else
		{
			// KB and larger values under ten keep one decimal: 1536 bytes gives "1.5 KB", 15360
			// gives "15 KB". Bytes are always whole.
			if(sizeUnit != SizeUnit.B && Math.abs(dataSize) < 10)
			{
				data = oneDecimalFormat.format(dataSize);
			}
			else
			{
				data = integerFormat.format(dataSize);
			}
		}
		return data + " "  + sizeUnit.name();
	}
}
