/*
 * Reads the DNS server addresses of a connected network and writes them into a text record.
 * getDnsServers fetches the addresses from the platform. appendDnsServers renders a list as a
 * dnsIP{...} block of escaped host addresses joined by #.
 */
package com.tm.util;

import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import com.tm.monitoring.CoreMediator;
import com.tm.platform.ServiceLocator;
import com.tm.platform.api.ConnectivityAccess;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class NetworkDns
{

    public static List<InetAddress> getDnsServers()
    {
        // Network and LinkProperties need API 21, so older systems report no servers.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            return Collections.emptyList();
        }

        try
        {
            ConnectivityAccess connectivityManager = ServiceLocator.getConnectivity();

            // Returns the servers of the first connected network that has link properties, in the
            // platform's order. Any later connected network is not read.
            for (Network network : connectivityManager.getAllNetworks())
            {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if (networkInfo != null
                        && networkInfo.isConnected())
                {
                    LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                    if (linkProperties != null)
                    {
                        return linkProperties.getDnsServers();
                    }
                }
            }
        }
        catch (Exception e)
        {
            // A failure is reported and ends in the same empty list as finding no network.
            CoreMediator.reportException(e);
        }

        return Collections.emptyList();
    }

    public static void appendDnsServers(StringBuilder out)
    {
        appendDnsServers(out, getDnsServers());
    }

    public static void appendDnsServers(StringBuilder out, Collection<InetAddress> dnsServers)
    {
        // With no addresses nothing is written at all, not even an empty dnsIP{} marker.
        if (dnsServers == null || dnsServers.isEmpty())
        {
            return;
        }

        // The buffer is sized for about 16 characters per address. Two servers a and b produce
        // dnsIP{a#b}.
        final StringBuilder values = new StringBuilder(dnsServers.size() * 16);

        Iterator<InetAddress> addressIterator = dnsServers.iterator();
        if (addressIterator.hasNext())
        {
            values.append(SystemInfoBuilder.escapeSpecialChars(addressIterator.next().getHostAddress()));

            while (addressIterator.hasNext())
            {
                values.append("#");
                values.append(SystemInfoBuilder.escapeSpecialChars(addressIterator.next().getHostAddress()));
            }
        }

        out.append("dnsIP{");
        out.append(values.toString());
        out.append("}");
    }
}
