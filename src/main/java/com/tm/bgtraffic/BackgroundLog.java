package com.tm.bgtraffic;

import com.tm.monitoring.TMCoreMediator;
import com.tm.util.LOG;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A collection of BackgroundSamples and filtering to Blocks with density,
 * after filter only Blocks with high amount of data is passing. 
 */
public class BackgroundLog implements Iterable<BackgroundBlock> 
{
    private static final String 	TAG 					 = "RO.BackgroundLog";

	/** Samples at or below this speed (bytes per ms) are not added to a block */
	private static final int 		SPEED_SLOW				 = 1;
	
	/** if difference in time is greater then blocks must be ended and started new */
	private static final int 		DELTA_BETWEEN_BLOCKS	 = 2000;						//[ms]
	
	/** Blocks are saved into an array after filter */
	final ArrayList<BackgroundBlock>  	mBlocks 			 = new ArrayList<BackgroundBlock>(5);

	/** Main list of samples, limited by the maximal backlog setting */
	final ArrayList<BackgroundSample> 	mBacklog 			 = new ArrayList<BackgroundSample>(100);

	/** Some samples shares a block, marker points to first of last block */
	int								  	mblockstart			 = 0;
	
	public BackgroundLog() 
	{
	}
	
	/**
	 * Any append depends on Settings up to the maximal number of backlogs
	 * Until the main list is not aggregated to blocks, filter is not done
	 * @param entry Must contain at least the TimeStamp and Mob?xBytes
	 */
	public void add(BackgroundSample entry) 
	{
		final int mMaxValue = TMCoreMediator.getTMConfiguration().getMaxBackLogs();
		// Once the list holds getMaxBackLogs() samples, every further sample is dropped until
		// aggregateBlocks or clear removes some.
		if ( mBacklog.size() < mMaxValue)
		{
			if ( mBacklog.size() == 0)				//first entry needs no further check
				mBacklog.add(entry);
			else									//get and check delta time to run a potential block creation
			{
				BackgroundSample last = mBacklog.get( mBacklog.size()-1 ); 
	
				long timedelta = entry.TimeStamp - last.TimeStamp;
	
				//If the last entry is too old to be in a block, we switch to a new block
				if(  timedelta > DELTA_BETWEEN_BLOCKS )
				{
					BackgroundSample firstinBlock = mBacklog.get(mblockstart);
					//a last block shorter than DELTA_BETWEEN_BLOCKS is swapped out
					if ( ( last.TimeStamp - firstinBlock.TimeStamp ) < DELTA_BETWEEN_BLOCKS)
					{
						int  limit  = mBacklog.size();
						int i = 0;
						for ( i = mblockstart; i < limit ; i++) 
						{
							mBacklog.remove( mblockstart );
						}
						LOG.ii(TAG,"Removed "+(i - mblockstart)+" BackgroundSample from the last Block ");

					}
					mBacklog.add ( entry );
					// mblockstart marks the first sample of the open block; every sample before it
					// belongs to closed blocks.
					mblockstart = mBacklog.size()-1;
					LOG.ii(TAG,"Add BackgroundSample to a new Block" );
					
				}
				else 
				{
					//no need to work with 0 
					if ( timedelta > 0 )
					{
						long rxBytes = entry.MobileRxBytes - last.MobileRxBytes; 
						long txBytes = entry.MobileTxBytes - last.MobileTxBytes; 
						
						// Integer division: over 1000 ms a sample needs at least 2000 bytes in one
						// direction to exceed SPEED_SLOW. Slower samples and zero or negative
						// counter changes are dropped.
						if ( ( rxBytes / timedelta ) > SPEED_SLOW || 
							 ( txBytes / timedelta ) > SPEED_SLOW )
						{
							mBacklog.add(entry);
						}
					}
				}
			}//else from mBacklog.size()
		}    
	}//add
	
	/**
	 * Clear all data in this aggregation
	 */
	public void clear()
	{
		mBlocks.clear();
		mBacklog.clear();
		
		mblockstart = 0;
	}//clear
	
	/**
	 * return the blocks with iterater
	 */
	@Override
	public Iterator<BackgroundBlock> iterator() 
	{
		return mBlocks.iterator();
	}//iterator

	/**
	 * @return has some blocks
	 */
	public boolean hasEntries() 
	{
		return (mBlocks.size() > 0);
	}//hasEntries
	
	/**
	 * @return number of blocks
	 */
	public int numEntries() 
	{
		return mBlocks.size(); 
	}//numEntries

	/**
	 * Creates a block temporarily and try to fill with the samples until their is a gap or direction
	 * changes. If there is a gap the block will be stored if its calculation found a significant app.
	 */
	public void aggregateBlocks()
	{
		// Only the closed samples before mblockstart are aggregated, and the open block stays.
		// When mblockstart is 0, nothing is closed.
		if (mblockstart == 0)
			return;
		
		BackgroundBlock block = new BackgroundBlock(mBacklog,0);
		final int mMaxValue = TMCoreMediator.getTMConfiguration().getMaxBackLogs();

		int i = 1;
		for (i=1;i<mblockstart;i++)
		{
			// A sample that does not fit ends the current block and starts the next one at that
			// index.
			if ( !block.addSamples(i) )
			{
				if ( block.calculate() && (mBlocks.size() < mMaxValue) )
					mBlocks.add(block);
					
				block = new BackgroundBlock(mBacklog,i);
			}
		}
		if ( block.calculate() )
			mBlocks.add(block);
			
		// Blocks hold indices into mBacklog, so every calculate call must finish before samples
		// are removed here.
		for (i=0;i<mblockstart;i++)
			mBacklog.remove(0);

		mblockstart = 0;
	}//aggregateBlocks

	public void dump_samples()
	{
	}//dump_samples

	public void dump_blocks()
	{
	}//dump_blocks
	
}//BackgroundLog
