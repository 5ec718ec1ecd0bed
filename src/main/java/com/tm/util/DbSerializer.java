package com.tm.util;

import android.support.annotation.VisibleForTesting;

import com.tm.monitoring.Monitor;
import com.tm.system.SystemInfo;
import com.tm.traffic2.UsageTracker;

import java.util.ArrayList;
import java.util.List;

/**
 Utility class to serialize data into database.
 */

public class DbSerializer
{
    private final DataStore dataHelper;
    private final UsageTracker statsRecorder;

    /**
     * This list is not synchronized, so enqueue and startSerialization must run on the same
     * thread.
     */
    private List<DbSerializable> pending = new ArrayList<>();

    /**
     * Static, so a run started by any instance blocks startSerialization on every other instance
     * until that run ends.
     */
    @VisibleForTesting
    static Thread serializationThread;

    private static final String TAG = "RO.DBSerializer";

    /**
     * Create a DbSerializer with specified {@link DataStore} dataHelper
     *
     * @param dataHelper helper to dump data into database
     */
    public DbSerializer(DataStore dataHelper, UsageTracker statsRecorder)
    {
		this.dataHelper = dataHelper;
        this.statsRecorder = statsRecorder;
    }

    /**
     * Add object to serializer queue.
     *
     * @param scheduledItem item to be scheduled for serialization
     * @return true: item is added successfully. false: item is NULL
     */
    public boolean enqueue(DbSerializable scheduledItem)
    {
        if (scheduledItem != null)
        {
            return pending.add(scheduledItem);
        }

        return false;
    }

    /**
     * This initiates the serialization process. **Only call this method when you have finished initiating all objects.**
     * <p>
     * It creates a new Thread for serialization, so this call returns fast.
     * <p>
     * **Warning:** If this is called when previous serialization is still active, this ignores
     * serialization and clear pending items.
     *
     * @return returns true: serialization scheduled. false: serialization ignored due to previous run active
     */
    public boolean startSerialization()
    {
        // While a previous run is alive, pending items are dropped rather than kept for the next
        // call.
        if (serializationThread != null && serializationThread.isAlive())
        {
            Logger.info(TAG, "could not start serialization, Thread still active");
            pending.clear();
            return false;
        }

		// isReady runs here on the caller's thread. pending is cleared once the ready items are
		// taken, so items that are not ready are dropped as well.
		final List<DbSerializable> readyItems = collectReady();
		pending.clear();
		// The task gets its own list, so enqueue calls made after this do not reach the running
		// thread.
		serializationThread = new Thread(new SerializeTask(readyItems));
		serializationThread.start();

        return true;
    }

    private List<DbSerializable> collectReady()
    {
        List<DbSerializable> result = new ArrayList<>();

        for (DbSerializable item : pending)
        {
            if (isItemReady(item))
            {
                result.add(item);
            }
        }
        return result;
    }

    private boolean isItemReady(DbSerializable item)
    {
        // An exception from isReady counts as not ready, and the item is skipped for this run.
        boolean isReady = false;
        try
        {
            isReady = item.isReady();
        }
        catch (Exception e)
        {
            logError(e);
        }
        return isReady;
    }

    private void logError(Exception e)
    {
        Monitor.reportException(e);
        Logger.logException(TAG, e);
    }

    private class SerializeTask implements Runnable
    {
        private List<DbSerializable> items;

        SerializeTask(List<DbSerializable> items)
        {
            this.items = items;
        }

        @Override
        public void run()
        {
            boolean success;
            long startTime = SystemInfo.getStatsCounterB();

            // The open check happens once before the loop. If the store closes midway, each
            // failing write is only logged.
            if (dataHelper != null && dataHelper.isOpen())
            {
                Logger.info(TAG, "start serialization thread => dump to db");

                for (DbSerializable item : items)
                {
                    Logger.info(TAG, "start serialize: " + item.getTag());
                    // Write and commit are wrapped separately, so commit still runs when writeToDb
                    // threw.
                    writeItem(item);
                    commitItem(item);
                    Logger.info(TAG, "end serialize: " + item.getTag());
                }
                Logger.info(TAG, "finished serialization to database");
                // Reports success whenever the store was open, even if every item failed.
                success = true;
            }
            else
            {
                Logger.logError(TAG, new Exception("DataHelper null or not ready!"), "Cannot serialize to database.");
                success = false;
            }

            long serializeDuration = SystemInfo.getStatsCounterB() - startTime;
            // The counter difference is divided by 1e6 before the int cast. For example, 2,500,000
            // counter units become 2.
            statsRecorder.setFlag((int) (serializeDuration / 1e6), success);
            Logger.info(TAG, "stop serialization thread");
        }

        private void commitItem(DbSerializable item)
        {
            try
            {
                item.commit();
            }
            catch (Exception e)
            {
                logError(e);
            }
        }

        private void writeItem(DbSerializable item)
        {
            try
            {
                item.writeToDb(dataHelper);
            }
            catch (Exception e)
            {
                logError(e);
            }
        }

    }
}
