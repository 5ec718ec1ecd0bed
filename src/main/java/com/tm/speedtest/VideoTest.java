/*
 * Plays a media URL muted through Android's MediaPlayer and measures how long it takes to load,
 * how long it plays, how far playback got and whether it stalled. start() resets every field,
 * creates or reuses the player and registers this object for all four player callbacks.
 * onPrepared, onCompletion and onError stamp times from the AndroidRE clock and post
 * VIDEO_LOAD_DONE or cancel VIDEO_POLL on the caller's handler. storeBufferStatus adds one sample
 * per call to four parallel arrays, checkEnd cuts playback at 30 s, and endVideo stops it early.
 * The STVideoTestResult getters derive their results from the three timestamps and the playout
 * position.
 */
package com.tm.speedtest;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.tm.android.AndroidRE;
import com.tm.monitoring.TMCoreMediator;
import com.tm.util.IClock;
import com.tm.util.LOG;
import com.tm.util.YoutubeRes;

import java.io.IOException;

public class VideoTest implements  MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener ,STVideoTestResult{

	final private IClock mClock;
	public static final String TAG = "RO.VideoTest";

	private final Handler handler;
	private int buffer_percentage;
	/**
	 * Caps the samples kept per run: storeBufferStatus writes only while counter is below 180.
	 */
	private final int BUFFER_STATUS_LENGTH = 180;
	/**
	 * checkEnd treats a playback position of 30000 ms or more as the end of the test, even when
	 * the media is longer.
	 */
	private final int VIDEO_LENGTH_MS = 30*1000;
	/**
	 * Parallel sample arrays indexed by counter: buffer percent, player position, ms since start
	 * and ms since prepared.
	 */
	private int[] buff_status_vector;
	private int[] playout_time_vector;
	private int[] time_vector;
	private int[] play_time_vector;
	/**
	 * Index of the next sample; it keeps growing past the array length, so later calls write
	 * nothing.
	 */
	private int counter;
	private int duration = 0;
	/**
	 * Position in ms reached by the player: the full duration on normal completion, otherwise the
	 * position read at error, endVideo or checkEnd.
	 */
	private int playout_time = 0;
	
	Uri mURI = null;

	
	/**
	 * Elapsed-realtime milliseconds; start() sets all three to the same value, so any phase not
	 * yet reached yields a zero difference.
	 */
	long start_time;
	long prepared_time;
	long complete_time;
	private boolean onPrepared_fired;
	boolean onCompletion_fired;
	private boolean stalls;
	String Error;
/**
 * Video test
 * 
 *
 */
	
	public VideoTest(Handler _handler){
		 mClock = AndroidRE.getClock();
		 start_time= complete_time=  prepared_time= mClock.elapsedRealtime();
		 onCompletion_fired = false;
		 stalls = false;
		 Error= null;
		 handler = _handler;
		 duration = 0;
		 onPrepared_fired = false;
		// Create the buffer status sample arrays
		 buff_status_vector = new int[BUFFER_STATUS_LENGTH];
		 playout_time_vector = new int[BUFFER_STATUS_LENGTH];
		 play_time_vector= new int[BUFFER_STATUS_LENGTH];
		 time_vector = new int[BUFFER_STATUS_LENGTH];
		 counter = 0;
		 buffer_percentage = 0;
		 
		 LOG.dd(TAG, "VideoTest constructor");

	}
	 
	//- Events ---------------------------------------------------------------  
	public boolean onError(MediaPlayer mp,
			int what,
			int extra){  
		
        // Polling stops on error; VIDEO_LOAD_DONE is posted 1 s later only if no end event was
        // recorded yet, so a repeated end event posts nothing more.
        handler.removeMessages(STConstants.VIDEO_POLL);
        
	    if(!onCompletion_fired) {
            handler.sendEmptyMessageDelayed(STConstants.VIDEO_LOAD_DONE, 1*1000);
	    } 
	    
		// Stored as "what|extra", the two codes MediaPlayer passed in.
		Error = String.valueOf(what)+"|"+String.valueOf(extra);		
		complete_time= mClock.elapsedRealtime() ;
				
		if(mp != null) {
			duration =  mp.getDuration();
			playout_time = mp.getCurrentPosition();
		} 
		long completion_time = complete_time- prepared_time;
		// Stall rule: play time within one second of the media duration means no stalls. With
		// prepared 10000, complete 41500 and duration 30000, delta is 1500, so stalls is true.
		long delta = completion_time -duration ;
		onCompletion_fired = true;							
		if (delta < 1000 && delta >-1000){
			stalls= false;
		} else {
			stalls = true;
		}
        LOG.dd(TAG, "VideoTest onError()");

	// Returning true tells MediaPlayer the error is handled, so it does not also call
	// onCompletion.
	return true;
	}
	
	public void onCompletion(MediaPlayer mp)
	{  
	    handler.removeMessages(STConstants.VIDEO_POLL);
	    
	    if(!onCompletion_fired) {
	        // Posted only on the first end event; VIDEO_LOAD_DONE already pending from onPrepared
	        // is left in place.
	        handler.sendEmptyMessageDelayed(STConstants.VIDEO_LOAD_DONE, 1*1000);
	    }
	    
		complete_time= mClock.elapsedRealtime() ;
		duration =  mp.getDuration();
		// A normal completion counts the whole media as played out.
		playout_time = duration;
		long completion_time = complete_time- prepared_time;
		LOG.dd(TAG, "CompletionTime[ms]: "+ completion_time);
	    LOG.dd("RO.Monitor.BackgroundSpeedTest", "VideoTest: CompletionTime[ms]: "+ completion_time);

		onCompletion_fired = true;							
		// Same one-second rule as onError: prepared at 5000, completed at 35400, duration 30000
		// gives delta 400, so no stalls.
		long delta = completion_time - mp.getDuration();
		if (delta < 1000 && delta >-1000){
			LOG.dd(TAG," videotest no stalls");
			stalls= false;
		} else {
			stalls=true;
			LOG.dd(TAG," videotest with stalls");
		}
	}
	
	
	
    public void onPrepared(MediaPlayer mp) {
        
        // Any pending VIDEO_LOAD_DONE is replaced; the first prepare posts a new one 60 s out, and
        // a later prepare in the same run posts none.
        handler.removeMessages(STConstants.VIDEO_LOAD_DONE);

        if (!onPrepared_fired)
        {
            handler.sendEmptyMessageDelayed(STConstants.VIDEO_LOAD_DONE, 60 * 1000);
        }
        
        prepared_time= mClock.elapsedRealtime() ;
	    long video_init_time = prepared_time-start_time;
	    LOG.dd(TAG,"Time to load video[ms]:" + video_init_time);
	    LOG.dd("RO.Monitor.BackgroundSpeedTest", "VideoTest: Time to load video[ms]:" + video_init_time);
		
		onPrepared_fired = true;
	}
	
	
	// returns the time to load the video in milliseconds
	public long getInit_Time(){
	    long initTime = 0;
		// Returns 0 unless both timestamps are positive; unlike getLoadTime it does not check
		// their order.
		if ((prepared_time > 0) && (start_time > 0)) {
		    initTime = prepared_time- start_time;
		}
		return initTime;
	}
	
	public int getDuration(){
		return duration;
	}
	
   public String getError(){
       return Error;
    }

   public boolean hasStalls(){
       return(stalls);
   }
   
   // returns the time to load the video in milliseconds (Interface test result)
    @Override
    public int getLoadTime() {
        long loadTime = 0;
        // Zero when onPrepared never fired in this run, because start() made prepared_time equal
        // start_time.
        if (prepared_time>start_time) {
            loadTime = (prepared_time-start_time);
        }
        return (int) loadTime;
    }

    // returns the time of play in milliseconds (Interface test result)
    @Override
    public int getPlayTime() {
        
        int runtime = 0;
        // Needs the completion flag as well, so a run still in progress reports 0.
        if ((complete_time>prepared_time) && (onCompletion_fired)){
            runtime = (int) (complete_time - prepared_time);
        }
        return runtime;
    }
    
    // stall time is calculated as (runtime - playout_time)
    // returns the stall time in milliseconds (Interface test result)
    @Override
    public int getStallTime() {
        int stallTime = 0;
        if (complete_time>prepared_time) {
            // Wall time from prepare to end minus media time played: 31500 ms elapsed with
            // playout_time 30000 gives a stall time of 1500 ms.
            stallTime = (int) (complete_time - prepared_time);
            stallTime = stallTime-playout_time;
        }
        return stallTime;
    }
    
    
		
	public void endVideo() 
	{
        // Cancels both pending messages. Only the first end event records complete_time and the
        // player's position before stopping it; later calls change nothing else.
        handler.removeMessages(STConstants.VIDEO_LOAD_DONE);
        handler.removeMessages(STConstants.VIDEO_POLL);
			    
        onPrepared_fired = true;
        
        if(!onCompletion_fired) 
		{
			complete_time= mClock.elapsedRealtime() ;
			onCompletion_fired = true;
			if(player != null){
			    duration =  player.getDuration();
				playout_time = player.getCurrentPosition();
				player.stop();

	            LOG.dd(TAG, "VideoTest endVideo(): stopped video player");
			}
			
		} 
        onCompletion_fired = true;
		LOG.dd(TAG, "VideoTest endVideo()");
	}
	

    @Override
	public int getPlayoutTime() {
	    return playout_time;
	}
	
	public String getCodec(Uri _uri)
	{
		// An empty string stands for no URI.
		return _uri == null ? "" : YoutubeRes.getCodec(_uri);
	}

	private MediaPlayer player;
	@SuppressWarnings("deprecation")
	public String start(final String _url,  Context _ctx)
	{
		// Stays null on success; on failure the exception message is returned and also stored in
		// Error.
		String runtime_errors = null;
		 
		 start_time = mClock.elapsedRealtime() ;
		 prepared_time= start_time;
		 complete_time = start_time;
		 onCompletion_fired = false;
		 stalls = false;
		 Error = null;
		 duration = 0;
		// Reset the buffer status sample arrays
		for(int k=0; k<BUFFER_STATUS_LENGTH; k++){
			buff_status_vector[k] = 0;
			playout_time_vector[k] = 0;
			play_time_vector[k] = 0;
			time_vector[k] = 0;
		} 
		 onPrepared_fired = false;
		 counter = 0;
		 buffer_percentage = 0;

		 // The first run builds the player with MediaPlayer.create, which prepares it and returns
		 // null on failure; later runs reuse the player.
		 if(player == null){	
			 try {			      
				    mURI = Uri.parse(_url);
				    player = MediaPlayer.create(_ctx,
						 mURI); 	

					if(player == null) { 
					    Error =  "MediaPlayer creation failed for url:"+_url; 
					    return Error;
					 }
			 		 Log.d(TAG,"MediaPlayer created"); 
			 		 Log.d(TAG,_url); 
				} catch (IllegalArgumentException ex) {
					TMCoreMediator.onException(ex); 
					runtime_errors = ex.getMessage(); 
					Error = runtime_errors;
					 return runtime_errors;
				} catch (SecurityException ex) {
					TMCoreMediator.onException(ex); 
					runtime_errors = ex.getMessage(); 
					Error = runtime_errors;
					 return runtime_errors;
				} catch (IllegalStateException ex) {
					TMCoreMediator.onException(ex); 
					runtime_errors = ex.getMessage(); 
					Error = runtime_errors;
					 return runtime_errors;
				} 
		 } else {		
				// reset() returns the reused player to its idle state, which setDataSource needs;
				// prepare() then blocks until the new source is ready.
				player.reset(); 		
				try { 
				    mURI = Uri.parse(_url);					    
					player.setDataSource(_ctx, mURI); 
					player.prepare();
				} catch (IllegalArgumentException ex) { 
					TMCoreMediator.onException(ex); 
					runtime_errors = ex.getMessage(); 
					Error = runtime_errors;
					 return runtime_errors;
				} catch (SecurityException ex) { 
					TMCoreMediator.onException(ex); 
					runtime_errors = ex.getMessage(); 
					Error = runtime_errors;
					 return runtime_errors;
				} catch (IllegalStateException ex) { 
					TMCoreMediator.onException(ex); 
					runtime_errors = ex.getMessage(); 
					Error = runtime_errors;
					 return runtime_errors;
				} catch (IOException ex) { 
					TMCoreMediator.onException(ex); 
					runtime_errors = ex.getMessage(); 
					Error = runtime_errors;
					 return runtime_errors;
				} 			   
		}

		  // Both channels at zero volume; the test measures delivery, not sound.
		  player.setVolume(0, 0); // Mute Video  
		  // This object becomes the listener for all four events before playback starts.
		  player.setOnPreparedListener(this); 
		  player.setOnCompletionListener(this); 
		  player.setOnErrorListener(this);
		  player.setOnBufferingUpdateListener(this);
		  
		  player.start(); 
		  LOG.dd(TAG,"video started");
          LOG.dd("RO.Monitor.BackgroundSpeedTest", "VideoTest: video started");
		  return runtime_errors;

	}

	public MediaPlayer getPlayer()
	{
		return player;
	}

	public int getVideoLength()
	{
		return duration; 
	}
	
	@SuppressWarnings("deprecation")
	public String getCodec()
	{
		return mURI == null ? "" : YoutubeRes.getCodec(mURI);
	}
	
	public void storeBufferStatus(){   

		if(counter<BUFFER_STATUS_LENGTH){
			buff_status_vector[counter] = buffer_percentage;	
			if(player != null){	
				// Player position in ms at the sample; 0 when no player exists yet.
				playout_time_vector[counter] = player.getCurrentPosition();
			} else {
				playout_time_vector[counter] = 0;
			}
			
			// For example, a sample taken 4200 ms after start() stores 4200 here.
			time_vector[counter] = (int) (mClock.elapsedRealtime() - start_time);		
			if(onPrepared_fired){
				// Counts from prepare only after onPrepared fired; earlier samples store 0.
				play_time_vector[counter] = (int)  (mClock.elapsedRealtime() - prepared_time);	
			} else {
				play_time_vector[counter]= 0;
			}
		}
			counter = counter +1;		
	}	
			
	public boolean checkEnd()
	{
		if ( !onCompletion_fired){
			
			if(player != null && player.getCurrentPosition() >= (VIDEO_LENGTH_MS) ){
				onCompletion(player);
				// onCompletion set playout_time to the full duration; it is replaced here by the
				// real position, and stalls is recomputed against that position instead of the
				// duration.
				playout_time = player.getCurrentPosition();
				long delta = (complete_time - prepared_time) - playout_time;
				stalls = !(delta < 1000 && delta > -1000);
				LOG.dd("RO.Monitor.BackgroundSpeedTest", "VideoTest: checkEnd fired");
				LOG.dd(TAG, "VideoTest: checkEnd fired");

				return true;
			}
			return false;
		}
		return true;
	}
	
	@Override
	public void onBufferingUpdate(MediaPlayer _mp, int _percent)
	{
		// Only the latest percent is kept; storeBufferStatus samples it.
		buffer_percentage = _percent;
	}

	@Override
	public int[] getBufferStatus_vector() {
		// Returns the live array, so later samples appear in it.
		return buff_status_vector;
	}

	@Override
	public int[] getPlayout_time_vector() {
		return playout_time_vector;
	}

    @Override
    public int[] getPlay_time_vector() {
        return play_time_vector;
    }
    
	@Override
	public int[] getTime_vector() {
		return time_vector;
	}

}
