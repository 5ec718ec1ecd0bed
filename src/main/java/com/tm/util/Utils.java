/*
 * Static helpers and one small instance for the app's views: widget layout lookup, asset reading,
 * grayscale drawables, dp and display sizes, billing-period labels, version info, mail intents,
 * SIM operator codes and per-screen usage counters. Most state lives in LocalPreferences, so the
 * dialog methods read and reset stored flags, texts and expiry times. The constructor fills the
 * static styleMapping that getWidgetLayout reads, so an instance must be built first.
 * checkForDialog drives the popups. It shows the lottery dialog, the info dialog, the setup wizard
 * and the what's-new dialog in that order, or clears entries whose expiry time has passed.
 */
package com.tm.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannedString;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tm.monitoring.TMCoreMediator;
import com.tm.monitoring.TMNotification;
import com.tm.prefs.local.LocalPreferences;
import com.tm.prefs.local.SetupWizzard;
import com.tm.view.R;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.HashMap;

/**
 * Instances carry the dialog fields used by restartApp; every other helper is static and needs
 * only the app context from TMCoreMediator.
 */
public class Utils {

	// Usage attributes
	public final static int SPEED_ACTIVITY = 0;
	/**
	 * These activity ids are the switch keys in updateAppUsage; each wrapper method passes one of
	 * them.
	 */
	public final static int USAGE_ACTIVITY = 1;
	public final static int QUALITY_ACTIVITY = 2;
	public final static int DEVICE_ACTIVITY = 3;
	public final static int TASK_ACTIVITY = 4;
	
	// Layouts and styles
	public final static int MONITORWIDGET = 0;
	/**
	 * These widget type ids are the keys inside each style's SparseIntArray, which getWidgetLayout
	 * looks up.
	 */
	public final static int MONITORWIDGET_SMALL_DATA = 1;
	public final static int MONITORWIDGET_SMALL_VOICE = 2;
	public final static int MONITORWIDGET_SMALL_SMS = 3;
    /**
     * Only one pair of these arrays is filled, picked by the configuration in the constructor; the
     * other pair stays empty.
     */
    private static SparseIntArray layoutTMPlus_Blue = new SparseIntArray();    
	private static SparseIntArray layoutTM_Blue = new SparseIntArray();
    private static SparseIntArray layoutTMPlus_Gray = new SparseIntArray();    
	private static SparseIntArray layoutTM_Gray = new SparseIntArray();
	/**
	 * Keys 0 and 1 are the widget style numbers parsed from LocalPreferences.getWidgetStyle(),
	 * mapping to the blue and gray layout sets.
	 */
	private static HashMap<Integer, SparseIntArray> styleMapping = new HashMap<Integer, SparseIntArray>();

	// Mail Variables for sending mail with text/data
	public static final int EMAIL_SUBJECT = 0;
	/**
	 * These are keys into the SparseArray that sendMail reads; the recipient uses key 4, not 3.
	 */
	public static final int EMAIL_TEXT = 1;
	public static final int EMAIL_ATTACHMENT_FILENAME = 2;
	public static final int EMAIL_TO = 4;
	
	// Billing period values
	private static final int sBillingPeriodMonth = 0;
	private static final int sBillingPeriodWeek = 1;
	private static final int sBillingPeriodDay = 2;
	/**
	 * The custom period is 4; setEntryHeader sends value 3 and any other unmatched value to the
	 * default branch, which sets the same labels.
	 */
	private static final int sBillingPeriodCustom = 4;
	
	// Version values
	private static String sVersionName = null;	
	/**
	 * Both version fields are rewritten on every getVersionName or getVersionCode call rather than
	 * kept between calls.
	 */
	private static int iVersionCode = 0;
	
	// Dialog
	private AlertDialog infoDialog;
	/**
	 * restartApp assigns these before its listeners run, because the anonymous listeners reach the
	 * dialog and activity through them.
	 */
	private View infoLayout;
	private Activity _activity;
	
	
	// TAG for logging
	private static final String TAG = "RO.AssetHelper";	
	
	

	/**
	 * 	Creates the widget layout mappings for the current version
	 */
	public Utils() {
		// The blue and gray sets are stored in the static map on every construction, so the last
		// instance built decides what getWidgetLayout returns. In the non-Plus branch only the
		// full widget and small data entries exist.
		if (TMCoreMediator.getTMConfiguration().isTMPlus()){
			
			layoutTMPlus_Blue.append(MONITORWIDGET, R.layout.appwidget_provider_tmplus_blue);
			layoutTMPlus_Blue.append(MONITORWIDGET_SMALL_DATA, R.layout.appwidget_provider_small_blue);
			layoutTMPlus_Blue.append(MONITORWIDGET_SMALL_VOICE, R.layout.appwidget_provider_small_voice_blue);
			layoutTMPlus_Blue.append(MONITORWIDGET_SMALL_SMS, R.layout.appwidget_provider_small_sms_blue);
			
			layoutTMPlus_Gray.append(MONITORWIDGET, R.layout.appwidget_provider_tmplus_gray);
			layoutTMPlus_Gray.append(MONITORWIDGET_SMALL_DATA, R.layout.appwidget_provider_small_gray);
			layoutTMPlus_Gray.append(MONITORWIDGET_SMALL_VOICE, R.layout.appwidget_provider_small_voice_gray);
			layoutTMPlus_Gray.append(MONITORWIDGET_SMALL_SMS, R.layout.appwidget_provider_small_sms_gray);
			
			styleMapping.put(0, layoutTMPlus_Blue);
			styleMapping.put(1, layoutTMPlus_Gray);
			
		}
		else{
			
			layoutTM_Blue.append(MONITORWIDGET, R.layout.appwidget_provider_blue);
			layoutTM_Blue.append(MONITORWIDGET_SMALL_DATA, R.layout.appwidget_provider_small_blue);
			
			layoutTM_Gray.append(MONITORWIDGET, R.layout.appwidget_provider_gray);
			layoutTM_Gray.append(MONITORWIDGET_SMALL_DATA, R.layout.appwidget_provider_small_gray);
			
			styleMapping.put(0, layoutTM_Blue);
			styleMapping.put(1, layoutTM_Gray);
		}		
		
	}
	
	/**
	 * 	Shows a restart notice and finishes the activity when it is closed
	 * 
	 * 	@param 	activity
	 */
	public void restartApp(Activity activity) {
		// The activity is kept in a field so both the OK listener and the cancel listener can
		// finish it after the dialog closes.
		_activity = activity;

		AlertDialog.Builder adbFeedback = new AlertDialog.Builder(activity);
		// Because the dialog is cancelable, back or an outside tap also reaches the cancel
		// listener, which finishes the activity just like the OK button.
		adbFeedback.setCancelable(true);

		LayoutInflater factory = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		// The layout is inflated with layout_root as parent and setView gives zero padding, so
		// only the custom layout fills the dialog.
		infoLayout = factory.inflate(R.layout.dialog_splash_restart, (ViewGroup) activity.findViewById(R.id.layout_root));

		infoDialog = adbFeedback.create();
		infoDialog.setView(infoLayout, 0, 0, 0, 0);

		Button ok_button = (Button) infoLayout.findViewById(R.id.info_ok);
		ok_button.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View view) {
				infoDialog.dismiss();
				_activity.finish();
			}
		});

		infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				infoDialog.dismiss();
				_activity.finish();
			}
		});
		infoDialog.show();

	}
	
	/**
	 * @param _assesId
	 * @return The file's content as a string
	 */
	public static CharSequence readAsset(AssetManager _assetManager, String _assesId) {
		// The reader is declared outside the try so the finally block can close it on both success
		// and failure.
		BufferedReader in = null;
		StringBuilder buf = new StringBuilder();

		try {
			in = new BufferedReader(new InputStreamReader(_assetManager.open(_assesId)));
			String str;

			while (null != (str = in.readLine())) {
				// Every line, including the last, gets a trailing newline; an asset of "a" and "b"
				// yields "a\nb\n".
				buf.append(str).append('\n');
			}
			LOG.dd(TAG, buf.toString());
			// The StringBuilder itself is returned as the CharSequence; the finally block still
			// runs and closes the reader before the caller gets it.
			return buf;
		} catch (Exception e) {
			LOG.ee(TAG, "readEula: " + e.toString());
			// Any failure, such as a missing asset, gives an empty string instead of throwing, so
			// callers cannot tell an empty file from an error.
			return "";
		} finally {
			closeStream(in);
		}
	}
	
	/**
	 * Closes the specified stream.
	 * 
	 * @param stream The stream to close.
	 */
	private static void closeStream(Closeable stream) {
		// A null stream, left when the asset open failed, is skipped, and close errors are
		// swallowed so cleanup never throws.
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// Ignore
			}
		}
	}
	
	/**
	 * 	Sets a grayscale filter for the provided drawable 
	 * 	
	 * 	@param	drawable
	 * 
	 * 	@return	grayscale drawable
	 */
	public static Drawable convertToGrayscale(Drawable drawable)
	{
		// A null drawable is returned as null. Otherwise the same instance is changed in place and
		// returned, so every other user of that drawable also turns gray.
		if (drawable != null) 
		{
			ColorMatrix matrix = new ColorMatrix();
	        // Saturation 0 makes the matrix map each color to its luminance, which removes all
	        // hue.
	        matrix.setSaturation(0); 
	        
	        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
	        drawable.setColorFilter(filter);
		}
		
	    return drawable;
	}
	
	/**
	 * 	Converts DPI to pixel value
	 * 
	 * 	@param	dp
	 * 
	 * 	@return	pixel value
	 */
	public static float getHeightInPx(float dp) {
	    final float scale = TMCoreMediator.getAppContext().getResources().getDisplayMetrics().densityDpi;
	    // DENSITY_DEFAULT is 160, so with densityDpi 320, 10 dp gives 10 * (320 / 160) = 20 px.
	    // The float scale keeps the division from truncating, so 240 dpi gives 1.5.
	    return dp * (scale / DisplayMetrics.DENSITY_DEFAULT);
	}
	
	/**
	 * 	Returns the current display width
	 * 
	 * 	@return display width
	 */
	@SuppressWarnings("deprecation")
	public static float getDisplayWidthInPx() {
		
        WindowManager wm = (WindowManager) TMCoreMediator.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        // Metrics come from the default display of the app context, so the width follows the
        // current orientation.
        Display display = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
	    
	    return outMetrics.widthPixels;
	}
	
	/**
	 * 	Sets the row's header based on the current billing period
	 * 	
	 * 	@param	nBillingPeriod
	 * 	@param 	rlt
	 */
	public static void setEntryHeader(int nBillingPeriod, RelativeLayout rlt){
		
		// The layout must contain both timespan views; if either is missing, the setText calls
		// below throw.
		TextView tvCurrentPeriod = (TextView)rlt.findViewById(R.id.timespan);
		TextView tvLastPeriod = (TextView)rlt.findViewById(R.id.timespan_last);
		
		switch (nBillingPeriod) 
		{
			case sBillingPeriodMonth:
				tvCurrentPeriod.setText(R.string.evnedex_app_history_traffic_current_month);
				tvLastPeriod.setText(R.string.evnedex_app_history_traffic_last_month);	
				break;
				
			case sBillingPeriodWeek:
				tvCurrentPeriod.setText(R.string.evnedex_app_history_traffic_current_week);
				tvLastPeriod.setText(R.string.evnedex_app_history_traffic_last_week);	
				break;
				
			case sBillingPeriodDay:
				tvCurrentPeriod.setText(R.string.evnedex_app_history_traffic_today);
				tvLastPeriod.setText(R.string.evnedex_app_history_traffic_yesterday);	
				break;
				
			case sBillingPeriodCustom:
				tvCurrentPeriod.setText(R.string.evnedex_app_history_traffic_current_period);
				tvLastPeriod.setText(R.string.evnedex_app_history_traffic_last_period);	
				break;
									
			default:
				tvCurrentPeriod.setText(R.string.evnedex_app_history_traffic_current_period);
				tvLastPeriod.setText(R.string.evnedex_app_history_traffic_last_period);	
				break;
		}						

	}
	
	/**
	 * 	Retrieves the version information
	 */
	private static void getVersionInfo() {
		// This reads from the package manager on each call. Any failure, such as a missing
		// package, leaves the name "unknown" and the code 0.
		Context ctx = TMCoreMediator.getAppContext();
		try {
			final PackageInfo packageInfo = ctx.getPackageManager()
					.getPackageInfo(ctx.getPackageName(), 0);
			sVersionName = packageInfo.versionName;
			iVersionCode = packageInfo.versionCode;

		} catch (Exception e) {
			sVersionName = "unknown";
			iVersionCode = 0;
		}
	}
	
	/**
	 * 	@return	version name
	 */
	public static String getVersionName() {
		getVersionInfo();
		return sVersionName;
	}
	
	/**
	 * 	@return version code
	 */
	public static int getVersionCode() {
		getVersionInfo();
		return iVersionCode;
	}
	
	/**
	 * 	Shows a dialog for the lottery code of the winner 
	 * 
	 * 	@param 	activity
	 */
    private void showLotteryWinningDialog(final Activity activity){
		// The app context is used for string lookups, while the activity is needed to build and
		// inflate the dialog itself.
		final Context ctx = TMCoreMediator.getAppContext();
		final android.app.AlertDialog.Builder adb = new AlertDialog.Builder(activity);
				
		LayoutInflater factory = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		final View infoLayout = factory.inflate(R.layout.dialog_settings_speed_lottery, (ViewGroup) activity.findViewById(R.id.layout_root));

		final AlertDialog infoDialog = adb.create();
		infoDialog.setView(infoLayout, 0, 0, 0, 0);
		
		TextView titleView = (TextView)infoLayout.findViewById(R.id.title);
		titleView.setText(LocalPreferences.getPopUpTitleLotteryWinner());
							
		TextView infoTextView = (TextView)infoLayout.findViewById(R.id.info_txt);
			
		// The link movement method makes anchors in the HTML text clickable; without it links
		// would render but not respond.
		infoTextView.setMovementMethod(LinkMovementMethod.getInstance());		// Insures the anchor/link
	
		long winningCode = TMNotification.getWinningCodeFromExtra();
			
		String winningTxt = LocalPreferences.getPopUpTxtLotteryWinner();	
		
		// The text is HTML, so <br> gives line breaks. The stored winner text comes first, then
		// the code label and number, then a second info string.
		String strInfo = winningTxt + "<br><br>" + ctx.getString(R.string.evnedex_lottery_winning_code) + " " + winningCode 
				+ "<br><br>" + ctx.getString(R.string.evnedex_lottery_dialog_speedtest_info_2);
		
		 
		SpannedString helper = new SpannedString(Html.fromHtml(strInfo));																
					
		infoTextView.setText(helper);										

		Button btnRedeemWinning = (Button)infoLayout.findViewById(R.id.info_redeem);
		btnRedeemWinning.setVisibility(View.VISIBLE);
		btnRedeemWinning.setOnClickListener(new android.view.View.OnClickListener()
	    {
	        public void onClick(View v)
	        {
	        	// Redeeming opens a mail chooser with the code and then clears all stored winning
	        	// data, so the popup does not return.
	        	Utils.sendWinningCode(TMCoreMediator.getAppContext());
	        	Utils.resetWin();
	        	infoDialog.cancel();			// Close the dialog
	        }	        
	    });
		    
		Button btnCancel = (Button)infoLayout.findViewById(R.id.info_cancel);
		btnCancel.setVisibility(View.VISIBLE);		
		btnCancel.setOnClickListener(new android.view.View.OnClickListener()
		    {
		        public void onClick(View v)
		        {
		        	infoDialog.cancel();			// Close the dialog		        	
		        }	        
		    });
		
		Button btnCancelDontAskAgain = (Button)infoLayout.findViewById(R.id.info_cancel_not_ask_again);
		btnCancelDontAskAgain.setVisibility(View.VISIBLE);
		btnCancelDontAskAgain.setOnClickListener(new android.view.View.OnClickListener()
	    {
	        public void onClick(View v)
	        {
	        	// Declining for good does not reset here; it opens a confirmation dialog whose OK
	        	// button calls resetWin, while its cancel keeps the data.
	        	showConfirmationDialog(activity);
	        	infoDialog.cancel();			// Close the dialog
	        }	        
	    });
	
		infoDialog.show();
	}
	
	/**
	 *  Shows a dialog to confirm deletion
	 * 
	 * 	@param 	activity
	 */
	public void showConfirmationDialog(final Activity activity){
		android.app.AlertDialog.Builder adb = new AlertDialog.Builder(activity);
				
		LayoutInflater factory = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		final View infoLayout = factory.inflate(R.layout.dialog_settings_clear_data, (ViewGroup) activity.findViewById(R.id.layout_root));

		final AlertDialog infoDialog = adb.create();
		infoDialog.setView(infoLayout, 0, 0, 0, 0);
				
		TextView tv = (TextView)infoLayout.findViewById(R.id.info_txt);
		// The dialog reuses the clear-data layout but swaps in the lottery delete-confirmation
		// text.
		tv.setText(TMCoreMediator.getAppContext().getString(R.string.evnedex_lottery_delete_confirm));
		
		Button btnOK = (Button)infoLayout.findViewById(R.id.info_ok);		
		btnOK.setOnClickListener(new android.view.View.OnClickListener()
	    {
	        public void onClick(View v)
	        {
	        	Utils.resetWin();
	        	infoDialog.cancel();			// Close the dialog
	        }	        
	    });
	    
		Button btnCancel = (Button)infoLayout.findViewById(R.id.info_cancel);		
		btnCancel.setOnClickListener(new android.view.View.OnClickListener()
		{
		    public void onClick(View v)
		    {
		    	infoDialog.cancel();			// Close the dialog		        	
		    }	        
		});
	
		infoDialog.show();
	}
	
	/**
	 * 	Shows a dialog with information text per server
	 * 
	 * 	@param	activity
	 */
    private void showInfoDialog(final Activity activity){
		final Context ctx = TMCoreMediator.getAppContext();
		final android.app.AlertDialog.Builder adb = new AlertDialog.Builder(activity);
				
		LayoutInflater factory = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// The lottery layout is reused for plain messages; the buttons are relabeled below and the
		// redeem button stays in its layout default state.
		final View infoLayout = factory.inflate(R.layout.dialog_settings_speed_lottery, (ViewGroup) activity.findViewById(R.id.layout_root));

		final AlertDialog infoDialog = adb.create();
		infoDialog.setView(infoLayout, 0, 0, 0, 0);

		TextView titleView = (TextView)infoLayout.findViewById(R.id.title);
		titleView.setText(LocalPreferences.getPopUpTitle());
							
		TextView infoTextView = (TextView)infoLayout.findViewById(R.id.info_txt);		

		infoTextView.setMovementMethod(LinkMovementMethod.getInstance());		// Insures the anchor/link

		String winningTxt = LocalPreferences.getPopUpTxt();	
		SpannedString helper = new SpannedString(Html.fromHtml(winningTxt));																
		infoTextView.setText(helper);				
		
		
		Button btnOK = (Button)infoLayout.findViewById(R.id.info_cancel);
		btnOK.setVisibility(View.VISIBLE);
		// The cancel button is restyled and relabeled as an OK button; both choices only close the
		// dialog, but the second also stops further popups.
		btnOK.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.selector_button_blue));
		btnOK.setText(ctx.getString(R.string.evnedex_general_ok));
		btnOK.setOnClickListener(new android.view.View.OnClickListener()
	    {
	        public void onClick(View v)
	        {
	        	infoDialog.cancel();			// Close the dialog
	        }	        
	    });
		    
		Button btnOKDontAskAgain = (Button)infoLayout.findViewById(R.id.info_cancel_not_ask_again);
		btnOKDontAskAgain.setVisibility(View.VISIBLE);
		btnOKDontAskAgain.setText(ctx.getString(R.string.evnedex_general_dontask));
		btnOKDontAskAgain.setOnClickListener(new android.view.View.OnClickListener()
	    {
	        public void onClick(View v)
	        {
	        	// Only the show flag is cleared; the text and expiry stay stored until
	        	// checkForDialog finds them expired and calls resetPopUp.
	        	LocalPreferences.updateShowPopUpOnViewState(false);
	        	infoDialog.cancel();			// Close the dialog
	        }	        
	    });
	
		infoDialog.show();
	}
	
	/**
	 * 	Resets all winning data
	 */
	public static void resetWin(){
		// An empty string and 0L are the cleared values; checkForDialog treats a valid-until of 0
		// as expired, since 0 is always below the current time.
		LocalPreferences.updateWinningState(false);
		LocalPreferences.updatePopUpExtraLotteryWinner("");
		LocalPreferences.updatePopUpTxtLotteryWinner("");
		LocalPreferences.updateShowPopUpOnViewStateLotteryWinner(false);
		LocalPreferences.updatePopUpValidUntilLotteryWinner(0L);
	}
	
	/**
	 * 	Resets the user message area
	 */
	public static void resetPopUp(){
		// The user-message fields are cleared in the same way as the winning fields, without
		// touching any lottery data.
		LocalPreferences.updatePopUpExtra("");
		LocalPreferences.updatePopUpTxt("");
		LocalPreferences.updateShowPopUpOnViewState(false);
		LocalPreferences.updatePopUpValidUntil(0L);
	}
	
	/**
	 * 	Sends the winning code via email
	 * 
	 * 	@param	_ctx
	 */
	public static void sendWinningCode(final Context _ctx){

		PackageManager manager = _ctx.getPackageManager();
		
		// If the package lookup fails, the version stays empty, so the subject reads "(v)" and the
		// body "v".
		String version = "";
		
		try 
		{			
		    PackageInfo info = manager.getPackageInfo(_ctx.getPackageName(), 0);
		    version = info.versionName;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{			
		}
		
		Intent mailIntent = new Intent(Intent.ACTION_SEND);        
		mailIntent.setType("message/rfc822");        
		mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {"awards@mail.example"});
		
		// Set subject
		if(TMCoreMediator.getTMConfiguration().isTMPlus()){
			mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Traffic Monitor Plus for Android (v" + version + ") - Lottery"); 
		}
		else{
			mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Traffic Monitor for Android (v" + version + ") - Lottery");
		}
		
		// Assemble mail content
		StringBuilder sb = new StringBuilder(1000);
		
		long winningCode = TMNotification.getWinningCodeFromExtra();
		
		sb.append("\r\n" + _ctx.getString(R.string.evnedex_lottery_mail_content) + " " + winningCode + "\r\n\r\n");
		sb.append(_ctx.getString(R.string.evnedex_lottery_mail_info) + "\r\n");
		// The client id is two decimal numbers joined by an underscore. Each comes from a hex
		// string parsed by BigInteger with radix 16, so a non-hex value throws
		// NumberFormatException out of this method.
		sb.append("client=" + new BigInteger(Tools.getCRC64(LocalPreferences.getDeviceId(),1),16) + "_" + new BigInteger(LocalPreferences.getRandomId(),16));
		sb.append("  " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + "\r\n");
		sb.append("  v" + version + "\r\n");
		sb.append("  os=" + android.os.Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");		
		sb.append("  ");
		
		// Append it to email
		mailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
		
		// The flag is set on both the mail intent and the chooser because the context may be a
		// non-activity context, which needs FLAG_ACTIVITY_NEW_TASK to start an activity.
		mailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		Intent i = Intent.createChooser(mailIntent, "Select email application.");
			
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
		
		_ctx.startActivity(i);
	}
	
	/**
	 * 	Gets the widget layout
	 * 	
	 * 	@param	widgetType
	 * 	   
	 * 	@return	layout
	 */
	public int getWidgetLayout(int widgetType){
		
		// The stored style must be a numeric string. Only 0 and 1 have entries; any other value
		// makes styleMapping.get return null and throws.
		int style = Integer.parseInt(LocalPreferences.getWidgetStyle());
		
		// SparseIntArray.get returns 0 for a missing key, so a small voice or SMS widget in the
		// non-Plus setup gets layout 0.
		return styleMapping.get(style).get(widgetType);
	}

	/**
	 * 	Checks whether a dialog has to be shown
	 * 
	 * 	@param	_activity
	 */
	public void checkForDialog(Activity _activity ) {
		
		// Each popup is shown only while its valid-until time is at or after now. Once expired,
		// its stored data is reset, so one call can both clear and skip it.
		long ts = System.currentTimeMillis();
		
		// Lottery
		if (LocalPreferences.getPopUpValidUntilLotteryWinner() >= ts) {
			if (LocalPreferences.getShowPopUpOnViewStateLotteryWinner()) {
				// The winning state is set to true each time the lottery popup is about to show;
				// it is set back to false by resetWin.
				LocalPreferences.updateWinningState(true);
				showLotteryWinningDialog(_activity);
			}
		} else {
			resetWin();
		}
		
		// User message	
		if (LocalPreferences.getPopUpValidUntil() >= ts) {
			if (LocalPreferences.getShowPopUpOnViewState()) {
				showInfoDialog(_activity);
			}
		} else {
			resetPopUp();
		}
		
		// Setup wizzard
		if(LocalPreferences.getShowWizzard()){
			// Clearing the flag after showing makes the wizard appear once. These checks are
			// independent, so several dialogs can open in one call.
			SetupWizzard wizzard = new SetupWizzard(_activity);
			wizzard.show();
			LocalPreferences.updateShowWizzard(false);
		}
		
		// WhatsNew?
		if (LocalPreferences.showWhatsNewView()){
			Dialog.showWhatsNewDialog(_activity);
			LocalPreferences.setShowWhatsNewView(false);
		}
		

	}

	/**
	 * 	Starts a mail activity
	 * 
	 * 	@param	container
	 */
	public static void sendMail(SparseArray<String> container) {
		// A null or empty container starts nothing. Each missing key falls back to an empty
		// string, and an empty string is passed as the default for subject and text.
		if (container != null && container.size() >= 1) {
			try {
				Context ctx = TMCoreMediator.getAppContext();
				Intent i = new Intent(Intent.ACTION_SEND);			// Initialize mail client

				i.setType("text/plain");
				// A recipient or filename is used only when longer than one character, so a
				// one-character value counts as absent.
				if (container.get(EMAIL_TO, "").length() > 1) {
					i.putExtra(Intent.EXTRA_EMAIL, new String[] {container.get(EMAIL_TO)});
				}

				if (container.get(EMAIL_ATTACHMENT_FILENAME, "").length() > 1) {
					Uri uri;
					String filename = container.get(EMAIL_ATTACHMENT_FILENAME);

					// Below API 17 the file-stream path is prefixed with the fixed relative
					// segment before it becomes a file URI; from API 17 the plain path is used.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1){
						uri = Uri.fromFile(new File("/mnt/sdcard/../.." + ctx.getFileStreamPath(filename)));	// Get the uri to the file
					}
					else{
						uri = Uri.fromFile(new File(ctx.getFileStreamPath(filename).toString()));	// Get the uri to the file
					}

					i.putExtra(Intent.EXTRA_STREAM, uri);									// And add it as attachment
				}

				i.putExtra(Intent.EXTRA_SUBJECT, container.get(EMAIL_SUBJECT, ""));			// Set subject and text
				i.putExtra(Intent.EXTRA_TEXT, container.get(EMAIL_TEXT, ""));

				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);									// Make sure we get to a new task
				// The chooser wraps the send intent, so the NEW_TASK flag is added again on the
				// wrapper that is actually started.
				i = Intent.createChooser(i, "Email:");									
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);									// Make sure we get to a new task

				ctx.startActivity(i);														// Start mail client to send created mail
			} catch (Exception e) {
				// Any failure, such as no app handling the chooser, goes to
				// TMCoreMediator.onException instead of reaching the caller.
				TMCoreMediator.onException(e);
			}
		}
	}

	/**
	 * 	@return	whether an MCC/MNC combination is available
	 */
	public static boolean isMccMncAvailable() {
		int current_mcc = 0;
		int current_mnc = 0;

		int[] mccmnc = getMCCMNC();

		current_mcc = mccmnc[0];
		current_mnc = mccmnc[1];

		// Either nonzero part counts, so an MCC of 262 with MNC 0 still returns true.
		if (current_mcc != 0 || current_mnc != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 	@return	mcc/mnc array
	 */
	private static int[] getMCCMNC() {
		// The array starts as {0, 0}, so every failure path returns zeros, which isMccMncAvailable
		// reads as no operator.
		int[] mccmnc = { 0, 0 };
		int mcc_new = 0;
		int mnc_new = 0;

		try {
			TelephonyManager manager = (TelephonyManager) TMCoreMediator.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);

			if (manager != null) {
				String simOp = manager.getSimOperator();
				if (simOp != null && simOp.length() >= 3) {
					mcc_new = Integer.parseInt(simOp.substring(0, 3));
					// The first three digits are the MCC and the rest the MNC; "26201" gives 262
					// and 1. A three-character operator makes the MNC substring empty, parseInt
					// throws, and both stay 0.
					mnc_new = Integer.parseInt(simOp.substring(3));
				}

				// Only positive values are copied, so a parse of "000" or a missing operator
				// leaves the zero default.
				if (mcc_new > 0) {
					mccmnc[0] = mcc_new;
				}

				if (mnc_new > 0) {
					mccmnc[1] = mnc_new;
				}
			}
		} catch (Exception e) {
			TMCoreMediator.onException(e);
		}

		return mccmnc;
	}
	
	/**
	 * Updates usage statistics for the speedtest activity
	 */
	public static void updateSpeedTestUsage(){
		updateAppUsage(SPEED_ACTIVITY);
	}
	
	/**
	 * Updates usage statistics for the traffic activity
	 */
	public static void updateUsageUsage(){
		updateAppUsage(USAGE_ACTIVITY);
	}
	
	/**
	 * Updates usage statistics for the quality activity
	 */
	public static void updateQualityUsage(){
		updateAppUsage(QUALITY_ACTIVITY);
	}
	
	/**
	 * Updates usage statistics for the device activity
	 */
	public static void updatDeviceUsage(){
		updateAppUsage(DEVICE_ACTIVITY);
	}
	
	/**
	 * 	Updates usage statistics for the task activity
	 */
	public static void updateTaskUsage(){
		updateAppUsage(TASK_ACTIVITY);
	}
	
	/**
	 * 	Increments and stores the usage counter of the given activity
	 * 
	 * 	@param	_activity
	 */
	private static void updateAppUsage(int _activity){
		int usage = 0;
		// This local TAG hides the class TAG, so usage logs use their own prefix plus a per-screen
		// suffix.
		String TAG = "RO.View.Usage";
	
		// Each case reads the stored count, adds one and writes it back; an id outside the five
		// constants changes nothing.
		switch(_activity){
			case SPEED_ACTIVITY:
				usage = LocalPreferences.getSpeedTestActivityUsage();
				// The read and the write are separate calls, so two calls at the same moment can
				// both write the same incremented value.
				usage++;
				LocalPreferences.updateSpeedTestActivityUsage(usage);
				LOG.dd(TAG + ".SpeedTest", String.valueOf(usage));
			break;
		
			case USAGE_ACTIVITY:
				usage = LocalPreferences.getUsageActivityUsage();
				usage++;
				LocalPreferences.updateUsageActivityUsage(usage);
				LOG.dd(TAG + ".Usage", String.valueOf(usage));
			break;
		
			case QUALITY_ACTIVITY:
				usage = LocalPreferences.getQualityActivityUsage();
				usage++;
				LocalPreferences.updateQualiyActivityUsage(usage);
				LOG.dd(TAG + ".Quality", String.valueOf(usage));
			break;
			
			case DEVICE_ACTIVITY:
				usage = LocalPreferences.getDeviceActivityUsage();
				usage++;
				LocalPreferences.updateDeviceActivityUsage(usage);
				LOG.dd(TAG + ".Device", String.valueOf(usage));
			break;
			
			case TASK_ACTIVITY:
				usage = LocalPreferences.getTaskActivityUsage();
				usage++;
				LocalPreferences.updateTaskActivityUsage(usage);
				LOG.dd(TAG + ".Task", String.valueOf(usage));
			break;
			
		}
	}
}
