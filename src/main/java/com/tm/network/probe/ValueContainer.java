package com.tm.network.probe;

/**
 * Container for an instantaneous and an average value.
 */
public class ValueContainer
{
    /**
     * instantaneous value;
     */
    public long instantValue = 0;
    /**
     * average value;
     */
    public long averageValue = 0;

    /**
     * Output uses the fixed label shown, e.g. STValueContainer{instantVal=5, avgVal=3}.
     */
    @Override
    public String toString()
    {
        return "STValueContainer{" +
                "instantVal=" + instantValue +
                ", avgVal=" + averageValue + "}";
    }
}
