package com.tm.usage;

import com.tm.monitoring.CoreMediator;
import com.tm.util.TrafficFormat;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads the kernel's connection tables and writes the texts of the middle generation's
 * connection records.
 */
public final class UsageFormat {

	private UsageFormat() {
	}

	public static String formatTraffic(long bytes) {
		return TrafficFormat.formatBytes(CoreMediator.getContext(), bytes, 1);
	}

	public static String formatPing(double ms) {
		return String.format(Locale.US, "%.1f ms", ms);
	}

	/**
	 * The connections of a table of /proc/net ("tcp", "tcp6", "udp", "udp6"); empty when the table
	 * cannot be read.
	 */
	public static List readConnections(String protocol) {
		final List<UsageRecord> records = new ArrayList<>();
		final long now = System.currentTimeMillis();
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/" + protocol))) {
			reader.readLine(); // column titles
			String line;
			while ((line = reader.readLine()) != null) {
				final String[] f = line.trim().split("\\s+");
				if (f.length < 8) {
					continue;
				}
				final UsageRecord record = new UsageRecord();
				record.protocol = protocol;
				final String[] local = f[1].split(":");
				final String[] remote = f[2].split(":");
				record.localAddress = local[0];
				record.localPort = Integer.parseInt(local[1], 16);
				record.remoteAddress = remote[0];
				record.remotePort = Integer.parseInt(remote[1], 16);
				record.state = Integer.parseInt(f[3], 16);
				final String[] queues = f[4].split(":");
				record.txQueue = Long.parseLong(queues[0], 16);
				record.rxQueue = Long.parseLong(queues[1], 16);
				record.uid = Integer.parseInt(f[7]);
				record.timestamp = now;
				records.add(record);
			}
		} catch (IOException | RuntimeException e) {
			// an unreadable or unknown table lists no connections
		}
		return records;
	}

	/**
	 * The text form of a table's hex address: four bytes per 32-bit word in the kernel's (little
	 * endian) order; IPv4 as "a.b.c.d", IPv6 as eight groups, an IPv4-mapped one as "::ffff:a.b.c.d".
	 */
	public static String formatAddress(String hex) {
		if (hex == null) {
			return "";
		}
		final byte[] bytes = new byte[hex.length() / 2];
		for (int word = 0; word < bytes.length / 4; word++) {
			for (int i = 0; i < 4; i++) {
				final int at = (word * 4 + 3 - i) * 2;
				bytes[word * 4 + i] = (byte) Integer.parseInt(hex.substring(at, at + 2), 16);
			}
		}
		if (bytes.length == 4) {
			return (bytes[0] & 0xff) + "." + (bytes[1] & 0xff) + "." + (bytes[2] & 0xff) + "." + (bytes[3] & 0xff);
		}
		boolean mapped = true;
		for (int i = 0; i < 10; i++) {
			mapped &= bytes[i] == 0;
		}
		if (mapped && (bytes[10] & 0xff) == 0xff && (bytes[11] & 0xff) == 0xff) {
			return "::ffff:" + (bytes[12] & 0xff) + "." + (bytes[13] & 0xff) + "." + (bytes[14] & 0xff) + "."
					+ (bytes[15] & 0xff);
		}
		final StringBuilder text = new StringBuilder();
		for (int i = 0; i < bytes.length; i += 2) {
			if (i > 0) {
				text.append(':');
			}
			text.append(Integer.toHexString(((bytes[i] & 0xff) << 8) | (bytes[i + 1] & 0xff)));
		}
		return text.toString();
	}
}
