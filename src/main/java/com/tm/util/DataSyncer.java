/*
 * Gates NetPerformContext.start on DataCollectionToggle and passes it the application-wide context
 * from AppContext.
 */
package com.tm.util;

import com.tm.AppContext;
import com.tm.collection.DataCollectionToggle;
import com.ixvoza.netperform.NetPerformContext;

public class DataSyncer
{
    /**
     * Starts NetPerform if data collection is enabled.
     */
    public static void startNetPerform()
    {
        if (DataCollectionToggle.isEnabled())
        {
            NetPerformContext.start(AppContext.getContext());
        }
    }
}
