/*
 * Places and answers test calls on a schedule. The constructor reads call duration, trigger
 * interval and the incoming and outgoing numbers from local preferences, builds start and stop
 * alarm broadcasts tagged with a random per-instance token, registers the phone-state listener,
 * and fetches the telephony binder through reflection. A repeating start alarm makes the inner
 * receiver dial when the phone is in service and idle. Each dialled or auto-answered call
 * schedules the stop alarm after the hold time, and that alarm hangs up. update() reloads the
 * preferences and reschedules, and each event is appended as a line to a call log file.
 */
package com.tm.qos;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;
import com.tm.platform.ServiceLocator;
import com.tm.prefs.local.LocalPreferences;
import com.tm.util.ToolsApi;
import com.tm.util.ToolsApi2String;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CallGenerator {

	private static final String TAG = "RO.CallGenerator";
	/**
	 * Extra that carries callToken, which is 130 random bits written in base 32; the receiver acts
	 * on start and stop broadcasts only when this extra equals its own instance's token.
	 */
	private static final String EXTRA_CALL_TOKEN = "com.tm.qos.Callgenerator.token";

	// per-instance token carried by the start/stop alarm intents
	private final String callToken = new BigInteger(130, new SecureRandom()).toString(32);

	// the number and duration of incoming call used for the call generator if inserted in preferences
	private String INCOMING_NUMBER = "";
	private String OUTGOING_NUMBER = "";
	/**
	 * Header passed with every appended line; each log line likewise starts with the formatted
	 * date, then a semicolon and the event text.
	 */
	private final String LogHeader ="Date; Event;";
	/**
	 * df and logDate are shared by the receiver and update(); logDate is reset to the current time
	 * before each format.
	 */
	private final SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	private final Date logDate = new Date();
	/**
	 * Milliseconds between dialling or answering and the stop alarm, e.g. a preference of 60 gives
	 * 60000.
	 */
	public long HOLD_ACTIVE = 0;
	/**
	 * Milliseconds between start alarms; its sign selects the mode in evaluateCallTrigger:
	 * negative disables, zero only registers the receiver, positive also schedules dialling.
	 */
	public long CALL_TRIGGER=0;

	final Call_Receiver Call=new Call_Receiver();
	final PhoneState phoneStateListener=new PhoneState();

	// context and intent for the application
	private Context ctx;
	IntentFilter filter_call;
	/**
	 * Guards against registering Call twice; evaluateCallTrigger sets it false before
	 * unregistering.
	 */
	private boolean receiverRegistered = false;
	/**
	 * Both alarm intents use request code 1 but differ in action, so they are separate pending
	 * intents that can be cancelled independently.
	 */
	private PendingIntent startCallIntent;
	private PendingIntent stopCallIntent;

	/**
	 * Stays null when the reflective lookup in the constructor fails; start alarms then skip
	 * dialling but still schedule the stop alarm.
	 */
	private ITelephony i_tel;

	/**
	 * Named "yyyyMMdd_HHmm__CallLog" from the time of construction or of the last update(), so
	 * each reconfiguration in a new minute writes to a new file.
	 */
	private String Logfile_name;

	/**
	 * Caches the most recent service and call state so that the receiver can check, when a start
	 * alarm fires, whether a call may be placed.
	 */
	final class PhoneState extends PhoneStateListener
	{
		/**
		 * Holds a TelephonyManager.CALL_STATE_* value; its initial 0 equals CALL_STATE_IDLE.
		 */
		int 				callstate;
		ServiceState 	    servicestate;
		@Override
		public void onServiceStateChanged(ServiceState _serviceState)
		{
			servicestate=_serviceState;
		}
		@Override
		public void onCallStateChanged(int _callstate, String incomingNumber)
		{
			callstate=_callstate;
		}
	}

    /**
     * receives the start and end calls from intentreceiver
     */
    final class Call_Receiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String log = null;
            String action = intent.getAction();
            if (action == null)
                return;
            // System PHONE_STATE broadcasts pass as they are, while start and stop broadcasts must
            // carry this instance's token, so alarms created for another instance are ignored.
            if (!action.equals("android.intent.action.PHONE_STATE")
                    && !callToken.equals(intent.getStringExtra(EXTRA_CALL_TOKEN)))
                return;
            // Set once per broadcast, so every line logged for it carries the same time.
            logDate.setTime(System.currentTimeMillis());

            // accept an incoming call from the configured number
            if (intent.getAction().equals("android.intent.action.PHONE_STATE"))
            {
                String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                // Only the ringing state is handled; off-hook and idle changes fall through
                // without a log line.
                if (state.equals(TelephonyManager.EXTRA_STATE_RINGING))
                {
                    String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);   //for the case that number = null
                    // Answering needs an exact string match with the configured number; a missing
                    // number extra never matches.
                    if (number != null && number.equals(INCOMING_NUMBER)==true)
                    {
	                    // The call is answered by simulating a key-up of the headset hook button
	                    // in a media button broadcast.
	                    Intent answer = new Intent(Intent.ACTION_MEDIA_BUTTON);
	                    KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
	                    answer.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
	                    // Send the broadcast to accept the incoming call
	                    ctx.sendOrderedBroadcast(answer, null);
                        AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
                        // Setting the alarm again with the same stopCallIntent replaces any stop
                        // alarm still pending, so the latest call decides when the hang-up
                        // happens.
                        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+HOLD_ACTIVE, stopCallIntent);
    					log = df.format(logDate) + "; Accepted incoming call: "+number;
                    }
                }
            }

            // starting outgoing call for Android
            if (intent.getAction().equals("com.tm.qos.Callgenerator.start") && phoneStateListener.servicestate.getState()
					== ServiceState.STATE_IN_SERVICE && phoneStateListener.callstate == TelephonyManager.CALL_STATE_IDLE)
            {
                // Reached only when the last service state is IN_SERVICE and the phone is idle;
                // otherwise the branch below logs both states.
                try
                {
                	if (i_tel != null)
                		i_tel.call(ctx.getPackageName(), OUTGOING_NUMBER);  //call Number
                }
                catch (RemoteException e)
                {
                    e.printStackTrace();
                }
                // The stop alarm is scheduled even when dialling threw or was skipped.
                AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+HOLD_ACTIVE, stopCallIntent);
				// The hold time is logged in whole seconds, e.g. 90500 ms is written as 90.
				log = df.format(logDate) + ";Started outgoing call: "+ OUTGOING_NUMBER +" for "+HOLD_ACTIVE/1000+" sec";
            }
			// if for some reason call could not be started - do some logging
			else if (intent.getAction().equals("com.tm.qos.Callgenerator.start"))
			{
				log = "Could not start outgoing call: " + OUTGOING_NUMBER;
				log += "   ServiceState: " + ToolsApi2String.ServiceState2String(phoneStateListener.servicestate.getState());
				log += "   CallState: " + ToolsApi2String.CallState2String(phoneStateListener.callstate);
				log = df.format(logDate) + ";"+ log;
			}

			// end the call and write a call log
            if (intent.getAction().equals("com.tm.qos.Callgenerator.stop"))
            {
                // Hangs up whatever call is active, outgoing or auto-answered. ITelephony holds no
                // endCall any more, so the call ends as the automatic call tests end theirs.
                ServiceLocator.getSubscription().hangUp();
               	// This hang-up fires for any active call, so it also ends calls that were not
               	// placed or answered here.
               	log= df.format(logDate) + ";Ended call";
            }

			// log stays null when the broadcast triggered no action, such as a ringing call from
			// another number.
			if(log != null)
			{
				// Appends the line to Logfile_name in the "call_logs" folder, with LogHeader as
				// the file's column header.
				ToolsApi.appendLog(Logfile_name, log, LogHeader, "call_logs");
			}
        }
    }
	/**
	 * constructor init call generator settings and receivers
	 */
	public CallGenerator(Context _ctx)
	{
		ctx = _ctx;

		// One filter carries all three actions, so the single receiver handles system phone-state
		// changes and both alarms.
		filter_call = new IntentFilter("android.intent.action.PHONE_STATE");
        filter_call.addAction("com.tm.qos.Callgenerator.start");
        filter_call.addAction("com.tm.qos.Callgenerator.stop");

        // setPackage limits delivery to this application, and the token extra ties the alarm to
        // this instance.
        Intent myIntent = new Intent("com.tm.qos.Callgenerator.start");
        myIntent.setPackage(ctx.getPackageName());
        myIntent.putExtra(EXTRA_CALL_TOKEN, callToken);
        // Extras are not part of intent matching, so FLAG_UPDATE_CURRENT writes this instance's
        // token into any existing pending intent that has the same action and request code.
        startCallIntent = PendingIntent.getBroadcast(ctx, 1, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        myIntent = new Intent("com.tm.qos.Callgenerator.stop");
        myIntent.setPackage(ctx.getPackageName());
        myIntent.putExtra(EXTRA_CALL_TOKEN, callToken);
        stopCallIntent = PendingIntent.getBroadcast(ctx, 1, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// determine call length and incoming call number
		HOLD_ACTIVE = LocalPreferences.getCallDuration()*1000;
		INCOMING_NUMBER = LocalPreferences.getCallNum_ingoing();
		OUTGOING_NUMBER = LocalPreferences.getCallNum_outgoing();

		// start timers for call generation
		CALL_TRIGGER= LocalPreferences.getCallTrigger()*1000;
		// Registers the receiver and the first start alarm, which fires about 10 s later, before
		// the listener and binder below are set up.
		evaluateCallTrigger(CALL_TRIGGER);

		TelephonyManager tm=(TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		// These callbacks are the only source of servicestate and callstate for the receiver.
		tm.listen(phoneStateListener,
				PhoneStateListener.LISTEN_SERVICE_STATE|PhoneStateListener.LISTEN_CALL_STATE);

		// Calls the hidden getITelephony method of the TelephonyManager's runtime class; any
		// failure is printed and leaves i_tel null.
		try
		{
			// Get the getITelephony() method
			Class<?> classTelephony = Class.forName(tm.getClass().getName());
			Method methodGetITelephony = classTelephony.getDeclaredMethod("getITelephony");
			methodGetITelephony.setAccessible(true);

			// Get the ITelephony interface
			i_tel = (ITelephony) methodGetITelephony.invoke(tm);

		}
		catch (ClassNotFoundException e1)
		{
			e1.printStackTrace();
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}

		SimpleDateFormat df_logfile = new SimpleDateFormat("yyyyMMdd_HHmm");
		Logfile_name = df_logfile.format(new Date())+"__CallLog";
	}

	/**
	 * Fields are not refreshed on their own, so this must be called after the call preferences
	 * change for them to take effect.
	 */
	public void update()
	{
		CALL_TRIGGER= LocalPreferences.getCallTrigger()*1000;
		HOLD_ACTIVE = LocalPreferences.getCallDuration()*1000;
		INCOMING_NUMBER = LocalPreferences.getCallNum_ingoing();
		OUTGOING_NUMBER = LocalPreferences.getCallNum_outgoing();

		evaluateCallTrigger(CALL_TRIGGER);

		logDate.setTime(System.currentTimeMillis());
		String log = df.format(logDate) + "; Set CallGenerator";

        // The trigger and hold values are written as stored, in milliseconds.
        log+="  Trigger:"+CALL_TRIGGER+" [sec] ";
        log+="  Hold Active: "+HOLD_ACTIVE+ "[sec]";
        log+="  Incoming Number: "+INCOMING_NUMBER;
        log+="  Outgoing Number: "+OUTGOING_NUMBER;

		// A new log file name is chosen before this line is written, so the settings line opens
		// the new file.
		SimpleDateFormat df_logfile = new SimpleDateFormat("yyyyMMdd_HHmm");
		Logfile_name = df_logfile.format(new Date())+"__CallLog";

		ToolsApi.appendLog(Logfile_name,log,LogHeader,"call_logs");
	}

	/**
	 * called with the selected trigger duration. Sets a repeating alarm according to trigger duration
	 */
	private void evaluateCallTrigger(long _callTrigger)
    {
        AlarmManager alarmManager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);

        // Disabled: unregisters the receiver, and the IllegalArgumentException thrown when it was
        // not registered is swallowed.
        if(_callTrigger < 0)
        {
            try
            {
                receiverRegistered = false;
                ctx.unregisterReceiver(Call);
            }
            catch (IllegalArgumentException e) {}

            // Only start alarms are cancelled; a pending stop alarm still fires, but the receiver
            // is no longer registered.
            alarmManager.cancel(startCallIntent);
        }
        else if(_callTrigger == 0)
        {
            // register the receiver, but don't schedule an alarm
            try
            {
				// Zero mode keeps auto-answering active but schedules no outgoing calls.
				if (!receiverRegistered)
				{
					ctx.registerReceiver(Call, filter_call);
					receiverRegistered = true;
				}

            }
            catch(IllegalArgumentException e ){}

            alarmManager.cancel(startCallIntent);
		}
        else if(_callTrigger > 0)
        {
            try
            {
                if (!receiverRegistered)
                {
                    ctx.registerReceiver(Call, filter_call);
                    receiverRegistered = true;
                }
            }
            catch(IllegalArgumentException e){}

            // The old schedule is cancelled first, so the new one replaces it. For example, a 300
            // s trigger fires at +10 s, +310 s, +610 s and so on.
            alarmManager.cancel(startCallIntent);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 10000, _callTrigger, startCallIntent);
        }

    }

}
