package com.tm.prefs.local;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tm.util.Utils2;

/**
 * Reads a text asset of the settings dialogs on its own thread and hands it to the dialog's
 * handler: "Privacy.txt" as message 300 under KEY_PRIVACY_DATA, any other file as message 200
 * under KEY_FAQ_DATA.
 */
public class FaqLoader {

	private final Handler handler;
	private final Context context;
	private final String fileName;

	public FaqLoader(Handler handler, Context context, String fileName) {
		this.handler = handler;
		this.context = context.getApplicationContext();
		this.fileName = fileName;
	}

	public void execute() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final CharSequence text = Utils2.readAssetFile(context.getAssets(), fileName);
				final boolean privacy = "Privacy.txt".equals(fileName);
				final Bundle data = new Bundle();
				data.putString(privacy ? "KEY_PRIVACY_DATA" : "KEY_FAQ_DATA", text != null ? text.toString() : "");
				final Message msg = handler.obtainMessage(privacy ? 300 : 200);
				msg.setData(data);
				handler.sendMessage(msg);
			}
		}).start();
	}
}
