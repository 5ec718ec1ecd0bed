/*
 * Shows an about-style preference dialog and offers a support e-mail. getSummary and
 * onBindDialogView both choose the descriptive string by the plus-version flag from
 * Monitor.getAppInfo() and append the version name and code from ActivityLauncher.
 * onBindDialogView also wires the OK button and the e-mail row to listener objects that are given
 * this preference. onPrepareDialogBuilder blanks the builder's title and buttons, so the layout's
 * own controls stand in for them. sendSupportEmail is static and needs only a Context, so it can
 * be called without a dialog.
 */
package com.tm.prefs.local.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.monitoring.Monitor;
import com.tm.res.IdRes;
import com.tm.res.LayoutIds;
import com.tm.res.StringIds;
import com.tm.util.ActivityLauncher;

public class InfoDialog extends DialogPreference 
{
	/**
	 * Kept from the constructor; onBindDialogView resolves the title string through it, while
	 * getSummary uses getContext().
	 */
	Context	context = null;

	public InfoDialog(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		setDialogLayoutResource(LayoutIds.dialog_settings_info);
	}

	/**
	 * Opens an e-mail chooser with a support request that contains device and
	 * app version details.
	 * 
	 * @param context
	 */
	public static void sendSupportEmail(final Context context)
	{
		PackageManager packageManager = context.getPackageManager();
		// Starts empty so the subject and body still build when the package lookup fails, showing
		// "(v)" and "v" with no number.
		String versionName = "";
		try
		{
			versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// version stays empty
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type narrows the chooser to apps that handle mail.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
		if (Monitor.getAppInfo().isPlusVersion())
			intent.putExtra(Intent.EXTRA_SUBJECT, "Traffic Monitor Plus for Android (v" + versionName + ")");
		else
			intent.putExtra(Intent.EXTRA_SUBJECT, "Traffic Monitor for Android (v" + versionName + ")");

		// Body lines end in CRLF, and the trailing blank lines leave room for the user's own text
		// below the prompt.
		StringBuilder text = new StringBuilder(1000);
		text.append("The following information may help our support team in answering your questions:\r\n");
		text.append("  " + Build.FINGERPRINT + "\r\n");
		text.append("  product=" + Build.PRODUCT);
		text.append(", device=" + Build.DEVICE);
		text.append(", display=" + Build.DISPLAY);
		text.append(", id=" + Build.ID);
		text.append(", radio=" + Build.RADIO + "\r\n");
		text.append("  " + Build.MANUFACTURER + " " + Build.MODEL + "\r\n");
		text.append("  v" + versionName + "\r\n");
		text.append("  os=" + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
		text.append(", brand=" + Build.BRAND + "\r\n");
		text.append("  ");
		text.append("\r\nPlease type your comments here:\r\n\r\n");
		intent.putExtra(Intent.EXTRA_TEXT, text.toString());

		context.startActivity(Intent.createChooser(intent, "Select email application."));
	}

	@Override
	public CharSequence getSummary()
	{
		String intro = Monitor.getAppInfo().isPlusVersion() ? getContext().getString(StringIds.app_plus_descrip) : getContext().getString(StringIds.app_descrip);
		String version = " v "+ActivityLauncher.getVersionName();
		String versionLong = " (vc "+ActivityLauncher.getVersionCode()+")";
		// For example, version name 1.2 and code 34 give the intro followed by " v 1.2 (vc 34)".
		return intro+version+versionLong;
	}

	@Override
	public void onBindDialogView(View view)
	{
		final Button okButton = (Button) view.findViewById(IdRes.info_ok);
		okButton.setOnClickListener(new InfoOkListener(this));
		final TextView appVersionLong = (TextView) view.findViewById(IdRes.app_version_long);
		// The long-version view is optional, so layouts without it still bind; the title, e-mail
		// and OK views are looked up without a null check.
		if (appVersionLong != null)
			appVersionLong.setText("version " + ActivityLauncher.getVersionName() + " (vc " +
								   ActivityLauncher.getVersionCode() + ")");
		String title = Monitor.getAppInfo().isPlusVersion() ? context.getString(StringIds.app_plus_descrip) : context.getString(StringIds.app_descrip);
		((TextView) view.findViewById(IdRes.title_info)).setText(title);
		final RelativeLayout emailLayout = (RelativeLayout) view.findViewById(IdRes.email);
		emailLayout.setOnClickListener(new EmailClickListener(this));
		super.onBindDialogView(view);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		builder.setTitle("");
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);
		super.onPrepareDialogBuilder(builder);
	}
}
