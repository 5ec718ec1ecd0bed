package com.tm.bgtraffic;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.util.Pair;
import android.util.SparseArray;

import com.tm.util.CellLocationContainer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * One block has all data to analyze the most probable background app. 
 * Consecutive samples are linked as one block from start to end. Time breaks, changed
 * measuring points or direction changes will end a block. BackgroundBlock holds a link to the
 * sample list only until it has been calculated.
 */
public class BackgroundBlock
{
	/** TAG for logging */
	private static final String 		TAG 									= "RO.BackgroundBlock";
	/** Minimal length of a block in ms to be analyzed */
	private static final long 			MIN_LENGTH								= 2000;
	/** 2.5 seconds between Samples to accept as same block*/
	private static final long 			MIN_DELTA								= 2500;
	/** in this case of a single sample in block the block must have download property */
	private boolean						isdownload;
	
	private static final Object mWarningLock = new Object();
	static final ArrayList<BackgroundSpeedListener> mBackgroundSpeedListener = new ArrayList<BackgroundSpeedListener>();
	
	/** Link to all Background entries, released after calculate */
	List<BackgroundSample> 				mBacklog 						 		= null;
	/** Index for the first used entry in the link to the complete Background list */
	final int							mFirst_index;
	/** Index for the Last used entry in the link to the complete Background list */
	int 								mLast_index;

	/** UID is an identifier in Android Systems - this App have the most probable background network */
	int 								SigApp 									= -1;
	/** if a foreground app was running, we got the importance */
	int 								Importance 								= -1;
	/** TimeStamp in ms of the first included sample */
	long								TimeStamp;
	/** Summarize up to the last entry in this block in milliseconds */
	int 								Duration_ms;
	/** Number of kBytes received in this background block */
	int									MobileRxBytes_kbytes;
	/** Number of kBytes transmitted in this background block */
	int									MobileTxBytes_kbytes;
	/** Round average signal speed of network in this background block */
	int 								MobileRxSpeed_kbits;
	/** Round average signal speed of network in this background block */
	int 								MobileTxSpeed_kbits;
	/** Number of kBytes received from concurrent application */
	int									SigAppRxBytes_kbytes;
	/** Number of kBytes transmitted from concurrent application */
	int									SigAppTxBytes_kbytes;
	/** Round average signal speed of network in this background block */
	int	 								SigAppRxSpeed_kbits;
	/** Round average signal speed of network in this background block */
	int	 								SigAppTxSpeed_kbits;
	/** Serving Cell of the first sample */
	CellLocationContainer 				ServingCell 							= null;
	/** Is there a Roaming while background access */
	boolean								Roaming 								= false;
	/** Type of Network GPRS,UMTS.... */
	int 								NetworkType 							= 0;
	/** Id of the NetworkOperator */
	String								NetworkOperator 						= "";
	/** SignalStrength */
	CharSequence						SignalStrength 							= null;
	/** SignalStrength has been received at point of time */
	long 								SignalStrengthTimestamp 				= 0;
	/** After calculate, a sorted list of speeds from the Rx or Tx sample list - the top 5 are used for analysis */
	private Integer[]					TopSpeed								= null;
	
	/**
	 * Constructor must be done with first sample
	 * @param _mBacklog List of entries in Main List
	 * @param _first The index starting in the Main List
	 */
	public BackgroundBlock(List<BackgroundSample> _mBacklog, int _first)
	{
		// isdownload starts as true, but the first addSamples call overwrites it.
		mFirst_index = _first;
		mLast_index	 = mFirst_index;
		mBacklog	 = _mBacklog;
		isdownload 	 = true;
		
		TimeStamp		= 0;
		Duration_ms 	= 0;
		MobileRxBytes_kbytes 	= 0;
		MobileTxBytes_kbytes	= 0;
		MobileRxSpeed_kbits 	= 0;
		MobileTxSpeed_kbits 	= 0;
		
		SigApp					= -1;
		SigAppRxBytes_kbytes 	= 0;
		SigAppTxBytes_kbytes	= 0;
		SigAppRxSpeed_kbits 	= 0;
		SigAppTxSpeed_kbits 	= 0;
		
		ServingCell				= null;
		Roaming 				= false;
		
		NetworkType 			= 0;
		NetworkOperator 		= "";
		SignalStrength			= null;
		SignalStrengthTimestamp = 0;
	}//BackgroundBlock
	
	/**
	 * We try to add this index of entry or measurement to this block.
	 * 1. Use transfers in that direction
	 * 2. Time for that is inside (no gap or other gap)
	 * 3. Do not shift cells or providers (this points to endpoints of user)
	 * @param _index TrafficBackground must select a suitable index for a block
	 * @return true if it's okay to be added to the block
	 */
	public boolean addSamples( int _index )
	{
		boolean mReturn = false;

		// Once calculate has released the list, no sample can be added.
		if ( mBacklog != null )
		{
			BackgroundSample sample 	= mBacklog.get( _index );
			BackgroundSample lastsample = mBacklog.get( mLast_index );

			// With only the first sample in the block, this candidate sets the direction: download
			// when its Rx delta exceeds its Tx delta, and equal deltas count as upload. Every
			// later sample must keep that direction.
			if ( mFirst_index == mLast_index )
			{
				isdownload = 	(sample.MobileRxBytes - lastsample.MobileRxBytes) > 
								(sample.MobileTxBytes - lastsample.MobileTxBytes);
			}
			else
			{
				if ( ((sample.MobileRxBytes - lastsample.MobileRxBytes) > 
					  (sample.MobileTxBytes - lastsample.MobileTxBytes)) != isdownload )
					return mReturn;
			}
			// A sample joins only if it is at most MIN_DELTA (2500 ms) after the current last
			// sample and has the same cell, operator and roaming state. lastsample.ServingCell is
			// dereferenced here.
			if ( 	( (sample.TimeStamp - lastsample.TimeStamp) <= MIN_DELTA)	&&
					( lastsample.ServingCell.equals( sample.ServingCell ) )		&&
					( lastsample.NetworkOperator.equals( sample.NetworkOperator ) )	&&
					( lastsample.Roaming == sample.Roaming )	)
			{
				mLast_index = _index;
				mReturn = true;
			}
		}
		return mReturn;
	}

	/**
	 * After collection is done, all data will be aggregated
	 * No raw data will be used afterwards
	 * @return true if a significant app was found
	 */
	public boolean calculate()
	{
		boolean mReturn = false;
		
		if ( mBacklog == null )
			return mReturn;
		
		// A block with a single sample has no interval to measure.
		if ( mFirst_index == mLast_index )
			return mReturn;
		
		BackgroundSample first = mBacklog.get( mFirst_index );
		BackgroundSample last  = mBacklog.get( mLast_index );
		
		// A block whose first sample has timestamp 0 is not evaluated.
		if ( first.TimeStamp == 0)
			return mReturn;
		
		TimeStamp			= first.TimeStamp;
		Duration_ms 		= (int)( last.TimeStamp - first.TimeStamp );

		// Duration_ms is set even for short blocks. Only blocks longer than MIN_LENGTH (2000 ms)
		// get traffic figures; shorter ones return false.
		long delta 		= (last.TimeStamp - first.TimeStamp);
		//Block smaller than MIN_LENGTH ist to short for analysis
		if ( delta > MIN_LENGTH )
		{
			// The int cast binds before the division, so the long byte difference is truncated to
			// int and then divided by 1000.
			MobileRxBytes_kbytes = (int) (last.MobileRxBytes - first.MobileRxBytes)/1000;
			// 8 times bytes per ms gives kbit/s. For example, 250000 bytes over 2500 ms gives
			// 8*250000/2500 = 800 kbit/s.
			MobileRxSpeed_kbits  = (int) (( 8*(last.MobileRxBytes - first.MobileRxBytes) )/delta); 
			MobileTxBytes_kbytes = (int) (last.MobileTxBytes - first.MobileTxBytes)/1000;
			MobileTxSpeed_kbits  = (int) (( 8*(last.MobileTxBytes - first.MobileTxBytes) )/delta); 
	  	
			ServingCell 			= first.ServingCell;
			Roaming 				= first.Roaming;
			NetworkType 			= first.NetworkType;
			NetworkOperator			= first.NetworkOperator;
  		
			SignalStrength 			= first.SignalStrength;
			SignalStrengthTimestamp = first.SignalStrengthTimestamp;
  
			SparseArray<Pair<Integer,Integer>> apptrafficstart 
										= new SparseArray<Pair<Integer,Integer>>(10);
			SparseArray<Pair<Integer,Integer>> apptrafficstop  
										= new SparseArray<Pair<Integer,Integer>>(10);

			
			int backoff 	= 0;
			
			// backoff+1 samples are scanned from each end. A span of 16 gives backoff 2, so 3
			// samples per side; a span of 3 gives backoff 0, so only the end samples.
			if ( (mLast_index-mFirst_index) > 10 )
				backoff = (mLast_index - mFirst_index)/8;				//search an additional 1/8 of the block from each side
			else
				backoff = (mLast_index - mFirst_index)/4;				//short blocks take 1/4
			
			// Because the scan goes backwards and the first hit per uid is kept, stop holds the
			// latest sample in this window that lists the uid.
			for (int i=mLast_index;i>(mLast_index-1-backoff);i--)			//samples from stopindex going backwards
			{
				BackgroundSample logentry 	= mBacklog.get( i );
			
				for (int j=0;j<logentry.Apps.size();j++) 			//all apps in one sampling
				{
					int uid 		= logentry.Apps.get(j);
					long rxBytes 	= logentry.AppBytes_Rx.get(j);
					long txBytes 	= logentry.AppBytes_Tx.get(j);
					
					//check if we find some traffic and try to save the entry in the hashmap
					if ( rxBytes > -1 || txBytes > -1 )
					{
						Pair<Integer,Integer> entry = apptrafficstop.get(uid);
						if ( entry ==  null)
						{
							entry = Pair.create( i, j );
							apptrafficstop.put( uid,entry );
						}
					}
					// This break leaves only the loop over the apps of one sample; the next sample
					// can still add uids.
					if ( apptrafficstop.size() > 30 )
						break;  //no more than 30 applications
				}   
			}
			// Going forwards, start holds the earliest sample in this window that lists the uid.
			for (int i=mFirst_index;i<(mFirst_index+1+backoff);i++)			//samples from startindex going forwards
			{
				BackgroundSample logentry 	= mBacklog.get( i );
			
				for (int j=0;j<logentry.Apps.size();j++) 			//all apps in one sampling
				{
					int uid 		= logentry.Apps.get(j);
					long rxBytes 	= logentry.AppBytes_Rx.get(j);
					long txBytes 	= logentry.AppBytes_Tx.get(j);
					//check if we find some traffic and try to save the entry in the hashmap
					if ( rxBytes > -1 || txBytes > -1 )
					{
						Pair<Integer,Integer> entry = apptrafficstart.get(uid);

						if ( entry ==  null)
						{
							entry = Pair.create( i, j );
							apptrafficstart.put( uid,entry );
						}
					}
					if ( apptrafficstart.size() > 30 )
						break;  //no more than 30 applications
				}
			}

			/*
			 * Now we can try to analyze the starts and stops.
			 */
			for (int i=0;i<apptrafficstop.size();i++)
			{
				// SparseArray keys come in ascending order, so when several uids qualify, the
				// lowest uid wins.
				int uid 					= apptrafficstop.keyAt(i );
				Pair<Integer,Integer>start	= apptrafficstart.get(uid);
				
				if ( start == null )
					continue;
				
				Pair<Integer,Integer>stop 	= apptrafficstop.get(uid);
				
				// These fields are overwritten for each uid and zeroed again on failure, so after
				// the loop they hold the chosen app's values or zeros.
				SigAppRxBytes_kbytes  = (int) ((mBacklog.get(stop.first).AppBytes_Rx.get(stop.second) -
									    mBacklog.get(start.first).AppBytes_Rx.get(start.second))/1000);
				SigAppTxBytes_kbytes  = (int) ((mBacklog.get(stop.first).AppBytes_Tx.get(stop.second) -
						    		    mBacklog.get(start.first).AppBytes_Tx.get(start.second))/1000);
			
				delta 		= (mBacklog.get(stop.first).TimeStamp - mBacklog.get(start.first).TimeStamp);
									  		
				// A uid qualifies when its stop sample is later than its start sample and it
				// carries more than 70% of the dominant direction. For example, Rx of 1000 kB
				// needs over 700 kB from the app. Equal Rx and Tx kB never qualify.
				if ( 	delta > 0 && 
						( 
						  (MobileRxBytes_kbytes > MobileTxBytes_kbytes && 
								  SigAppRxBytes_kbytes*10 > MobileRxBytes_kbytes*7 
						  ) || 
						  (MobileRxBytes_kbytes < MobileTxBytes_kbytes && 
     						        SigAppTxBytes_kbytes*10 > MobileTxBytes_kbytes*7	 
						  ) 
						)
					)
				{
					SigAppRxSpeed_kbits = (int) (( 8*(   mBacklog.get(stop.first).AppBytes_Rx.get(stop.second) -
   								mBacklog.get(start.first).AppBytes_Rx.get(start.second) ) )/delta); 
					
					SigAppTxSpeed_kbits = (int) (( 8*(   mBacklog.get(stop.first).AppBytes_Tx.get(stop.second) -
						 			   	mBacklog.get(start.first).AppBytes_Tx.get(start.second) ) )/delta); 
					
					SigApp = uid;
					// Importance comes from the start sample, at the same list position as the
					// uid.
					Importance = mBacklog.get(start.first).Importance.get(start.second);
					break;
				}
				else  //no good signal app found, reset for next uid
				{
					SigApp 				  = -1;
					SigAppRxBytes_kbytes  = 0;
					SigAppTxBytes_kbytes  = 0;
					SigAppRxSpeed_kbits   = 0;
					SigAppTxSpeed_kbits   = 0;
				}
			}//for find signaling app 
			if ( SigApp > -1) //will have effort, we get top speeds
				TopSpeed = calculate_Top( mFirst_index, mLast_index, isdownload );
			
			// This must come after calculate_Top, which still reads mBacklog. Once the list is
			// null, addSamples and calculate both return false.
			mBacklog = null; 
			mReturn  = (SigApp != -1)?true:false;
		}
		
		return mReturn;
	}//calculate

	/**
	 * Get a calculated list of speeds on that direction
	 * @param _indexStart 	Index to start
	 * @param _indexStop 	Index to stop
	 * @param _isdownload 	True = RX, False = TX
	 * @return Sorted array of speeds if some where calculated
	 */
	private Integer[] calculate_Top( int _indexStart, int _indexStop, boolean _isdownload )
	{
		Integer[] mReturn = null;
			
		// values is the number of intervals between consecutive samples. Fewer than 3 intervals
		// gives null.
		final int values  = _indexStop-_indexStart;

		if ( values < 3 )
			return mReturn;

		mReturn     = new Integer[values];
		Arrays.fill(mReturn,0);
		
		for ( int i = _indexStart+1;i<(_indexStop+1);i++)
		{
			final BackgroundSample sample1 = mBacklog.get( i-1 );
			final BackgroundSample sample2 = mBacklog.get( i );

			// Each interval's speed is in kbit/s; an interval with zero or negative time counts as
			// 0.
			final long time_diff 		   = (sample2.TimeStamp - sample1.TimeStamp);
			final int index 			   = i-_indexStart-1;
			if ( time_diff <= 0 )
			{
				mReturn[ index ] 		   = 0;
			}
			else
			{
				if ( _isdownload )
					mReturn[ index ] = (int) (( 8*(sample2.MobileRxBytes - sample1.MobileRxBytes) )/time_diff);
				else
					mReturn[ index ] = (int) (( 8*(sample2.MobileTxBytes - sample1.MobileTxBytes) )/time_diff);
			}//if valid duration
		}//for over range start to stop
		// The sort is ascending, so the highest speeds are at the end.
		Arrays.sort( mReturn );
		return mReturn;
	}//calculate_Top

	/**
	 * Appends semicolon-separated fields: start time, duration, mobile kB and kbit/s, app name
	 * with its kB and kbit/s, then up to five top speeds from highest down.
	 */
	@SuppressLint("SimpleDateFormat") public void dump(StringBuilder _stream,PackageManager _packman) 
	{
		SimpleDateFormat df = new SimpleDateFormat ("dd.MM.yyyy HH:mm:ss.SSS");
		_stream.append(df.format(new Date(TimeStamp))+";");
		_stream.append(Duration_ms+";");
		
		_stream.append(MobileRxBytes_kbytes+";");
		_stream.append(MobileTxBytes_kbytes+";");

		_stream.append(MobileRxSpeed_kbits+";");
		_stream.append(MobileTxSpeed_kbits+";");
		
		_stream.append(_packman.getNameForUid(SigApp)+";");
		_stream.append(SigAppRxBytes_kbytes+";");
		_stream.append(SigAppTxBytes_kbytes+";");
		
		_stream.append(SigAppRxSpeed_kbits+";");
		_stream.append(SigAppTxSpeed_kbits+";");

		if (TopSpeed!= null)
			for ( int i = TopSpeed.length-1;i>(TopSpeed.length-6);i-- )
			{
				if ( i < 0) break;
				
				_stream.append(TopSpeed[i]+";");
			}
	}//dump

	public Integer[] getTop5()
	{
		Integer[] mReturn = null;
		
		if ( TopSpeed == null )
			return mReturn;
		
		// Holds up to five speeds, highest first; when there are fewer, the tail stays 0. For
		// example, speeds {100, 200, 300} give [300, 200, 100, 0, 0].
		mReturn = new Integer[]{0,0,0,0,0};
		
		int index = 0;
		for ( int i = TopSpeed.length-1;i>(TopSpeed.length-6);i-- )
		{
			if ( i < 0) break;
			
			mReturn[index++] = TopSpeed[i];
		}
		return mReturn;
	}//getTop5
}//BackgroundBlock
