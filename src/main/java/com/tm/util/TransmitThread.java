package com.tm.util;

import com.tm.monitoring.TMCoreMediator;

/**
 * Puts one message into the send queue of the database and, unless it is to be stored only, sends
 * the queued messages to the hosts of their zone. A message leaves the queue when a host took it,
 * after MAX_TRANSMISSION_ATTEMPTS failed tries, or when it is older than the storage time.
 */
class TransmitThread implements Runnable {

	private static final String TAG = "RO.TransmitThread";
	private static final Object LOCK = new Object();
	private static int messageNumber;

	/** One row of the send queue. iTxFlags holds the message number in bits 8..23, the tries below. */
	static class TxMessageData {
		int iId;
		long dtCreated;
		int iTxFlags;
		int iIdService;
		String sMessage;
		int iZone;
		int iType;
	}

	private final String text;
	private final int service;
	private final boolean dbonly;
	private final int zone;
	private final int type;

	TransmitThread(final String _text, final int _service, final boolean _dbonly, final int _zone, final int _type) {
		text = _text;
		service = _service;
		dbonly = _dbonly;
		zone = _zone;
		type = _type;
	}

	@Override
	public void run() {
		final DataHelper db = TMCoreMediator.getDataHelper();
		if (db == null || text == null) return;
		synchronized (LOCK) {
			final TxMessageData data = new TxMessageData();
			data.dtCreated = System.currentTimeMillis();
			data.iTxFlags = (++messageNumber & 0xFFFF) << 8;
			data.iIdService = service;
			data.sMessage = MessageEncoder.encryptForStorageInDatabase(text);
			data.iZone = zone;
			data.iType = type;
			db.qTxMessagesInsertRow(data);
			db.qTxMessagesDeleteOutdated(ServerHelper.MAX_STORAGE_TIME_RETRY_MESSAGES);
			if (dbonly) return;

			final int bunch = ToolsApi.isCurrentConnectionMobile()
					? ServerHelper.MAX_RETRANSMISSIONS_PER_BUNCH_MOBILE : ServerHelper.MAX_RETRANSMISSIONS_PER_BUNCH_WIFI;
			for (int i = 0; i < bunch; ++i) {
				final TxMessageData next = new TxMessageData();
				if (!db.qTxMessagesGetFirstEntry(next)) break;
				final int tries = next.iTxFlags & 0xFF;
				if (tries >= ServerHelper.MAX_TRANSMISSION_ATTEMPTS) {
					db.qTxMessagesDeleteRow(next.iId);
					continue;
				}
				db.qTxMessagesSetTxFlags(next.iId, next.iTxFlags + 1);
				final String body = MessageEncoder.finalizeMessage(MessageEncoder.decryptFromDatabase(next.sMessage),
						true, true, false, null, next.iTxFlags, next.iType);
				boolean sent = false;
				for (final String host : ServerHelper.zoneToHosts(next.iZone)) {
					try {
						ServerHelper.doPost(host, body);
						sent = true;
						break;
					} catch (final Exception e) {
						LOG.ww(TAG, "send to " + host + ": " + e);
					}
				}
				if (!sent) break;
				db.qTxMessagesDeleteRow(next.iId);
			}
		}
	}
}
