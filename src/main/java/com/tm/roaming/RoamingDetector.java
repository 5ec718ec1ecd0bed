package com.tm.roaming;

import android.support.annotation.VisibleForTesting;

import com.tm.cell.CellLocation2;
import com.tm.platform.ServiceLocator;
import com.tm.platform.api.NetworkState;
import com.tm.system.ConnectivityUtil;

import java.util.Hashtable;

/**
 * Detects roaming from the system roaming flag and by comparing
 * the operator groups of subscription and network.
 */
public class RoamingDetector
{

    /**
     * Group ids only need to be distinct. Codes that list a common group are not treated as
     * foreign to each other.
     */
    private static final Integer GROUP_1 = 1;
    private static final Integer GROUP_2 = 2;
    private static final Integer GROUP_3 = 3;
    private static final Integer GROUP_4 = 4;
    private static final Integer GROUP_5 = 5;
    private static final Integer GROUP_6 = 6;
    private static final Integer GROUP_7 = 7;
    private static final Integer GROUP_8 = 8;
    private static final Integer GROUP_9 = 9;
    private static final Integer GROUP_10 = 10;
    private static final Integer GROUP_11 = 11;

    /**
     * Keyed by operator code as compared in areGroupsDisjoint. A code missing here shares no group
     * with any other code.
     */
    @VisibleForTesting
    static final Hashtable<Integer, Integer[]> OPERATOR_GROUPS;

    static
    {
        OPERATOR_GROUPS = new Hashtable<>();

        OPERATOR_GROUPS.put(338, new Integer[]{GROUP_1, GROUP_2, GROUP_5, GROUP_7, GROUP_10});
        OPERATOR_GROUPS.put(344, new Integer[]{GROUP_1});
        OPERATOR_GROUPS.put(350, new Integer[]{GROUP_2});

        OPERATOR_GROUPS.put(282, new Integer[]{GROUP_3});
        OPERATOR_GROUPS.put(289, new Integer[]{GROUP_3});

        OPERATOR_GROUPS.put(310, new Integer[]{GROUP_4, GROUP_11});
        OPERATOR_GROUPS.put(311, new Integer[]{GROUP_4, GROUP_11});

        OPERATOR_GROUPS.put(372, new Integer[]{GROUP_5});

        OPERATOR_GROUPS.put(404, new Integer[]{GROUP_6});
        OPERATOR_GROUPS.put(405, new Integer[]{GROUP_6});

        OPERATOR_GROUPS.put(346, new Integer[]{GROUP_7});

        OPERATOR_GROUPS.put(220, new Integer[]{GROUP_8});
        OPERATOR_GROUPS.put(297, new Integer[]{GROUP_8});

        OPERATOR_GROUPS.put(212, new Integer[]{GROUP_9});
        OPERATOR_GROUPS.put(293, new Integer[]{GROUP_9});

        OPERATOR_GROUPS.put(376, new Integer[]{GROUP_10});

        OPERATOR_GROUPS.put(200, new Integer[]{GROUP_11});
        OPERATOR_GROUPS.put(316, new Integer[]{GROUP_11});
        OPERATOR_GROUPS.put(890, new Integer[]{GROUP_11});
    }

    /**
     * Last resolved state. It stays unchanged when the status or its roaming flag is null, so it
     * is UNKNOWN only until the first resolution.
     */
    private RoamingState roamingState = RoamingState.UNKNOWN;

    public enum RoamingState
    {
        /**
         * These codes are exposed through getCode(), so they must stay stable.
         */
        UNKNOWN(-1),
        ROAMING(0),
        NON_ROAMING(1);

        private final int code;

        RoamingState(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }
    }

    /**
     * Get roaming status for current subscription
     *
     * @return roaming status
     */
    public RoamingState getRoamingState()
    {
        return resolveRoaming(ServiceLocator.getSubscription());
    }

    /**
     * Resolve roaming state for provided interface
     *
     * @param status to resolve
     * @return roaming result as RoamingState
     */
    private RoamingState resolveRoaming(NetworkState status)
    {
        if (status != null)
        {
            Boolean systemInfoRoaming = status.isRoaming();
            if (systemInfoRoaming != null)
            {
                // The system flag decides first; the group comparison runs only when the flag is
                // false.
                if (systemInfoRoaming || isForeignOperator(status))
                {
                    roamingState = RoamingState.ROAMING;
                }
                else
                {
                    roamingState = RoamingState.NON_ROAMING;
                }
            }
        }
        return roamingState;
    }

    /**
     * Resolve roaming result for provided interface
     *
     * @param status to resolve
     * @return true in case network is flagged as roaming, false otherwise
     */
    public boolean isRoaming(NetworkState status)
    {
        return resolveRoaming(status) == RoamingState.ROAMING;
    }

    /**
     * Resolve whether a network is provided by foreign operator
     * by comparing network and subscription codes
     *
     * @param state to resolve
     * @return true in case subscription and network are from foreign operator, false otherwise
     */
    private boolean isForeignOperator(NetworkState state)
    {
        CellLocation2 cell = ConnectivityUtil.getCellLocation(state);

        int subscriptionOperatorCode = ConnectivityUtil.getOperatorInfo(state).getCode();
        int networkOperatorCode = cell.getCode();

        return areGroupsDisjoint(subscriptionOperatorCode, networkOperatorCode);
    }

    /**
     * @param subscriptionCode for customer subscriptions
     * @param networkCode      for network codes
     * @return true if both codes are positive, differ and share no operator group, false otherwise
     */
    @VisibleForTesting
    static boolean areGroupsDisjoint(final int subscriptionCode, int networkCode)
    {
        // From the table: 310 vs 311 share GROUP_4, giving false; 344 vs 350 share nothing, giving
        // true; 338 vs 344 share GROUP_1, giving false. A non-positive code on either side, or
        // equal codes, gives false.
        boolean isDisjoint = false;

        if (subscriptionCode > 0 && networkCode > 0)
        {
            if (subscriptionCode != networkCode)
            {
                isDisjoint = true;
                // If either the network code or the subscription code is absent from the table,
                // the result stays true.
                if (OPERATOR_GROUPS.containsKey(networkCode))
                {
                    Integer[] currentGroups = OPERATOR_GROUPS.get(networkCode);
                    Integer[] subscriptionGroups = OPERATOR_GROUPS.get(subscriptionCode);

                    if (subscriptionGroups != null)
                    {
                        // compare groups
                        for (final Integer group : currentGroups)
                        {
                            for (final Integer subGroup : subscriptionGroups)
                            {
                                if (group == subGroup)
                                {
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return isDisjoint;
    }
}
