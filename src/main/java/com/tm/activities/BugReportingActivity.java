/*
 * Lets the user pick an issue type and write a comment, then hands an email with that text and a
 * device summary to whichever app the user picks in the system chooser. ButterKnife wires the send
 * to the submit button, and the activity itself sends nothing.
 */
package com.tm.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.evnedex.tmplus.R;

public class BugReportingActivity extends TMActivity {

	@BindView(R.id.spinner_bug_type)
	Spinner mSpinnerType;

	@BindView(R.id.et_bug_comment)
	EditText mTextViewComment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bug_reporting);

		ButterKnife.bind(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		enableHomeUp();
	}

	@OnClick(R.id.btn_bug_submit)
	protected void submitReport() {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@feedback.example"});
		// Subject example: spinner position 2 gives "[Feature request]" followed by the bracketed
		// app name and fixed version string. A position with no label gives "[]".
		final String title = "[" + getString(R.string.app_name) + " 8.6.0] ";
		final String typeName = getIssueTypeName(mSpinnerType.getSelectedItemPosition());
		final String subject = "[" + typeName + "]";
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject + " " + title);
		emailIntent.putExtra(Intent.EXTRA_TEXT, mTextViewComment.getText().toString() + "\n\n" + buildDeviceInfo());
		startActivity(Intent.createChooser(emailIntent, "Send feedback"));
	}

	private String buildDeviceInfo() {
		// Lines end in \r\n. 350 is only the starting capacity, and the builder grows if the build
		// fields are longer.
		StringBuilder builder = new StringBuilder(350);
		builder.append("------------------\n");
		builder.append("The following information may help our support team in answering your questions:\r\n");
		builder.append("  ").append(Build.FINGERPRINT).append("\r\n");
		builder.append("  product=").append(Build.PRODUCT);
		builder.append(", device=").append(Build.DEVICE);
		builder.append(", display=").append(Build.DISPLAY);
		builder.append(", id=").append(Build.ID);
		// Build.getRadioVersion can return null, which StringBuilder appends as the text "null".
		builder.append(", radio=").append(Build.getRadioVersion()).append("\r\n");
		builder.append("  ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\r\n");
		builder.append("  ").append("v").append("8.6.0").append("\r\n");
		builder.append("  ").append("os=").append(Build.VERSION.RELEASE).append(" (")
			.append(Build.VERSION.SDK_INT).append(")");
		builder.append(", brand=").append(Build.BRAND).append("\r\n");
		builder.append("  ");
		return builder.toString();
	}

	@Override
	public SectionHost.Section getSection() {
		return SectionHost.Section.SETTINGS;
	}

	private String getIssueTypeName(int position) {
		String typeName;
		switch (position) {
			// Maps spinner positions 0 to 3 to fixed English labels; any other position gives an
			// empty string.
			case 0:
				typeName = "Bug";
				break;
			case 1:
				typeName = "Improvement";
				break;
			case 2:
				typeName = "Feature request";
				break;
			case 3:
				typeName = "Other";
				break;
			default:
				typeName = "";
				break;
		}
		return typeName;
	}
}
