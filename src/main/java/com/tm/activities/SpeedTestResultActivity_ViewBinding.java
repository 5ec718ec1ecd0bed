/*
 * Connects SpeedTestResultActivity's annotated fields and click handlers to views in its inflated
 * layout, and disconnects them again. The constructor finds each view by id under the given root,
 * casts it to the field's type and stores it on the activity. For the two buttons it also keeps
 * its own reference, so unbind can later remove their listeners. Construction throws if any of
 * these ids is missing from the layout.
 */
package com.tm.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.evnedex.tmplus.R;
import com.tm.view.NetworkCircleView;

public class SpeedTestResultActivity_ViewBinding implements Unbinder {
	private SpeedTestResultActivity target;

	private View restartTestButton;
	private View showHistoryButton;

	@UiThread
	public SpeedTestResultActivity_ViewBinding(final SpeedTestResultActivity target, View source) {
		this.target = target;

		View view;
		// findRequiredViewAsType throws when the id is missing or the view has another type; the
		// quoted text names the field in that error message.
		target.mNcvNetwork = Utils.findRequiredViewAsType(source, R.id.ncv_network, "field 'mNcvNetwork'", NetworkCircleView.class);
		target.mTvNetworkName = Utils.findRequiredViewAsType(source, R.id.network_name, "field 'mTvNetworkName'", TextView.class);
		target.mTvTimestamp = Utils.findRequiredViewAsType(source, R.id.timestamp, "field 'mTvTimestamp'", TextView.class);
		target.mIvFbDownload = Utils.findRequiredViewAsType(source, R.id.iv_fb_download, "field 'mIvFbDownload'", ImageView.class);
		target.mTvDownloadSpeed = Utils.findRequiredViewAsType(source, R.id.tv_download_speed, "field 'mTvDownloadSpeed'", TextView.class);
		target.mTvFeedbackDl = Utils.findRequiredViewAsType(source, R.id.tv_feedback_dl, "field 'mTvFeedbackDl'", TextView.class);
		target.mIvFbUpload = Utils.findRequiredViewAsType(source, R.id.iv_fb_upload, "field 'mIvFbUpload'", ImageView.class);
		target.mTvUploadSpeed = Utils.findRequiredViewAsType(source, R.id.tv_upload_speed, "field 'mTvUploadSpeed'", TextView.class);
		target.mTvFeedbackUl = Utils.findRequiredViewAsType(source, R.id.tv_feedback_ul, "field 'mTvFeedbackUl'", TextView.class);
		target.mIvFbPing = Utils.findRequiredViewAsType(source, R.id.iv_fb_ping, "field 'mIvFbPing'", ImageView.class);
		target.mTvPingSpeed = Utils.findRequiredViewAsType(source, R.id.tv_ping_speed, "field 'mTvPingSpeed'", TextView.class);
		target.mTvFeedbackPing = Utils.findRequiredViewAsType(source, R.id.tv_feedback_ping, "field 'mTvFeedbackPing'", TextView.class);
		target.mBottomSheet = Utils.findRequiredViewAsType(source, R.id.bottomsheet, "field 'mBottomSheet'", BottomSheetLayout.class);
		// The buttons are only used for their clicks, so no activity field is set; the local
		// reference exists only for unbinding.
		view = Utils.findRequiredView(source, R.id.btn_restart_test, "method 'restartTest'");
		restartTestButton = view;
		// DebouncingOnClickListener ignores further clicks until its reset is posted to the main
		// thread, so a fast double tap calls restartTest only once.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.restartTest();
			}
		});
		view = Utils.findRequiredView(source, R.id.btn_show_history, "method 'showHistory'");
		showHistoryButton = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.showHistory();
			}
		});
	}

	@Override
	@CallSuper
	public void unbind() {
		SpeedTestResultActivity target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mNcvNetwork = null;
		target.mTvNetworkName = null;
		target.mTvTimestamp = null;
		target.mIvFbDownload = null;
		target.mTvDownloadSpeed = null;
		target.mTvFeedbackDl = null;
		target.mIvFbUpload = null;
		target.mTvUploadSpeed = null;
		target.mTvFeedbackUl = null;
		target.mIvFbPing = null;
		target.mTvPingSpeed = null;
		target.mTvFeedbackPing = null;
		target.mBottomSheet = null;

		restartTestButton.setOnClickListener(null);
		restartTestButton = null;
		showHistoryButton.setOnClickListener(null);
		showHistoryButton = null;
	}
}
