/*
 * FAQ dialog without standard buttons. Binding builds a list with a fresh adapter, creates a
 * Handler that calls back into this dialog, and starts FaqLoader on the "FAQ.txt" asset. A message
 * with what 200 carries a JSON string under KEY_FAQ_DATA, and handleMessage turns each entry of
 * its "faq" array into a question and answer item appended to the adapter.
 */
package com.tm.prefs.local.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.tm.res.IdRes;
import com.tm.res.LayoutIds;
import com.tm.prefs.local.FaqLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class FAQDialog extends DialogPreference implements Handler.Callback {
	/**
	 * Created in every bind, so each open of the dialog gets its own handler for that loader's
	 * reply.
	 */
	private Handler handler;
	FaqAdapter faqAdapter;
	private ListView faqList;

	public FAQDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(LayoutIds.dialog_settings_faq);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Only what 200 is handled; any other message, or a parse failure, falls through and
		// returns false.
		if (msg.what == 200) {
			String data = msg.getData().getString("KEY_FAQ_DATA");

			try {
				JSONObject faqObj = new JSONObject(data);
				if (faqObj.has("faq")) {
					JSONArray categories = faqObj.optJSONArray("faq");
					if (categories != null) {

						for (int i = 0; i < categories.length(); i++) {
							// A missing "q" or "a" field leaves that part as an empty string
							// instead of skipping the entry.
							String q = "", a = "";
							JSONObject categoriesObj = categories.getJSONObject(i);
							if (categoriesObj.has("q")) {
								q = categoriesObj.getString("q");
							}

							if (categoriesObj.has("a")) {
								a = categoriesObj.getString("a");
							}

							faqAdapter.add(new FaqItem(this, q, a));
						}

						faqAdapter.notifyDataSetChanged();

						// Both paths return false, so the Handler's own handleMessage may still
						// run after this callback.
						return false;
					}
				}
			} catch (Exception e) {
				Log.e("FAQDialog", "Failed to parse FAQ data", e);
			}
		}

		return false;
	}

	@Override
	public void onBindDialogView(View view) {
		Button info_ok = (Button) view.findViewById(IdRes.info_ok);
		info_ok.setOnClickListener(new FaqDismissListener(this));
		faqList = (ListView) view.findViewById(IdRes.list);
		faqList.setItemsCanFocus(false);
		faqList.setSelector(getContext().getResources().getDrawable(android.R.color.transparent));
		// A fresh adapter per bind means reopening the dialog starts from an empty list and
		// reloads the data.
		faqAdapter = new FaqAdapter(getContext(), LayoutIds.elem_faq_item);
		faqList.setAdapter(faqAdapter);
		faqList.setOnItemClickListener(new FaqItemClickListener(this));
		handler = new Handler(this);
		// The adapter and handler are created before the loader starts, because handleMessage
		// writes into faqAdapter once the data arrives.
		new FaqLoader(this.handler, getContext(), "FAQ.txt").execute();
		super.onBindDialogView(view);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		builder.setTitle("");
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);
		super.onPrepareDialogBuilder(builder);
	}
}
