/*
 * Chooses a primary server and a secondary test URL from semicolon-separated config lines by
 * matching a three-digit country code taken from the device's operator code. Entries come from
 * SpeedTestConfig at construction, and the two setters can replace them. load() then resolves
 * primaryUrl/primaryHost and url/host, and each getter calls load() only while the loaded flag is
 * false. The setters do not clear that flag, so entries set after the first getter call take
 * effect only when load() is called again. Failures are reported through CoreMediator and end as
 * empty strings or as the config's default test URL and host.
 */
package com.tm.network.probe;

import com.tm.monitoring.CoreMediator;
import com.tm.platform.ServiceLocator;
import com.tm.platform.api.NetworkState;
import com.tm.speedtest2.SpeedTestConfig;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class GatewayProbe {
    private final SpeedTestConfig settings;
    /**
     * Parsed endpoint lists. Each is null when nothing was supplied or parsed, and selectEntry
     * then returns null.
     */
    private ServerEndpoint[] primaryEntries;
    private ServerEndpoint[] secondaryEntries;
    /**
     * Set true at the end of load(), and only reset() in the constructor clears it.
     */
    private boolean loaded;

    private String primaryUrl;
    private String primaryHost;
    private String url;
    private String host;

    /**
     * Compared case-insensitively with a secondary entry's URL; on a match, the test URL is built
     * on the primary server.
     */
    private final String copyMarker = "copy";


    public GatewayProbe(SpeedTestConfig cfg) {
        settings = cfg;
        reset();
    }

    private void reset() {
        primaryEntries = parseEntries(this.settings.getServerEntries());
        secondaryEntries = null;
        loaded = false;

        primaryUrl = null;
        primaryHost = null;
        url = null;
        host = null;
    }

    public void setPrimaryEntries(String[] serverEntries) {
        if (validateEntries(serverEntries))
            primaryEntries = parseEntries(serverEntries);
    }

    public void setSecondaryEntries(String[] masterEntries) {
        if (validateEntries(masterEntries))
            secondaryEntries = parseEntries(masterEntries);
    }

    private boolean validateEntries(String[] inputEntries) {
        if (inputEntries == null) {
            return false;
        }
        try {
            for (int i = 0; i < inputEntries.length; i++) {
                // Limit -1 keeps trailing empty fields, so 'a;b;;' counts as four. Any line with
                // fewer than four fields rejects the whole array, a null line throws and is
                // reported as false, and an empty array passes.
                String[] cfg_line = inputEntries[i].split(";", -1);
                if (cfg_line == null || cfg_line.length == 0 || cfg_line.length < 4)
                    return false;
            }
            return true;
        } catch (Exception exception) {
            CoreMediator.reportException(exception);
        }
        return false;
    }

    /**
     * Load actual configuration from the available entries.
     */
    public void load() {
        // Computed once and used for both lists; it is 0 when no operator code can be read.
        int countryCode = getCountryCode();

        try {
            ServerEndpoint entry = selectEntry(countryCode, primaryEntries);

            if (entry != null) {
                primaryUrl = entry.getUrl();
                primaryHost = entry.getHost();
            } else {
                primaryUrl = "";
                primaryHost = "";
            }
        } catch (Exception exception) {
            CoreMediator.reportException(exception);
            primaryUrl = "";
            primaryHost = "";
        }

        try {
            // The config's test URL and host are the defaults, kept when there is no secondary
            // list or no selected entry.
            url = this.settings.getTestUrl();
            host = this.settings.getTestHost();

            if (secondaryEntries != null) {
                ServerEndpoint entry = selectEntry(countryCode, secondaryEntries);
                if (entry != null) {
                    String tmp = entry.getUrl();

                    if (tmp != null) {
                        if (tmp.toLowerCase().equals(copyMarker)) {
                            // Example: with primaryUrl P, a 'COPY' or 'copy' entry gives url
                            // 'P/testfolder/smallfile.gif'; an empty primaryUrl leaves only the
                            // path.
                            url = primaryUrl + "/testfolder/smallfile.gif";
                        } else {
                            url = tmp;
                        }

                        // The host is derived from the chosen URL, not taken from the entry.
                        host = extractHost(url);
                    }
                }
            }
        } catch (Exception exception) {
            CoreMediator.reportException(exception);
            // Resets both values to the config defaults, so a failure part-way through never
            // leaves a mixed url/host pair.
            if (this.settings != null) {
                url = this.settings.getTestUrl();
                host = this.settings.getTestHost();
            }
        }

        loaded = true;
    }

    public String getPrimaryUrl() {
        if (!loaded)
            load();

        return primaryUrl != null ? primaryUrl : "";
    }

    public String getPrimaryHost() {
        if (!loaded)
            load();

        return primaryHost != null ? primaryHost : "";
    }

    public String getUrl() {
        if (!loaded)
            load();

        return url != null ? url : "";
    }

    public String getHost2() {
        if (!loaded)
            load();

        return host != null ? host : "";
    }

    private String extractHost(final String from) {
        String result = from;

        if (from != null) {
            result = from.trim();

            try {
                // java.net.URL separates the scheme, port and path, and it throws for input
                // without a known protocol, which falls through to the manual parse below.
                URL input = new URL(result);
                String host = input.getHost();

                if (host != null && host.length() > 0)
                    return host.trim();
            } catch (Exception exception) {
                CoreMediator.reportException(exception);
            }

            String partial;

            try {
                if (result.toLowerCase().startsWith("https://"))
                    partial = result.substring("https://".length());
                else if (result.toLowerCase().startsWith("http://"))
                    partial = result.substring("http://".length());
                else
                    partial = result;

                // Without a scheme, 'a.b/x' is cut to 'a.b'; a slash at index 0 is kept because
                // only positions above 0 cut.
                int slashIdx = partial.indexOf("/");
                if (slashIdx > 0)
                    partial = partial.substring(0, slashIdx);

                partial = partial.trim();
                result = partial;
            } catch (Exception exception) {
                CoreMediator.reportException(exception);
            }
        }

        return result;
    }

    private int getCountryCode() {
        int countryCode = 0;
        try {
            NetworkState cons = ServiceLocator.getSubscription();
            String code = cons.getOperatorCode();
            // The fallback code is used when the primary code is missing or too short to hold
            // three digits.
            if (code == null || code.length() < 3) {
                code = cons.getFallbackOperatorCode();
            }

            if (code != null && code.length() >= 3) {
                // The first three characters are parsed, so '26201' gives 262. Non-digits throw,
                // and the method returns 0.
                countryCode = Integer.parseInt(code.substring(0, 3));
            }
        } catch (Exception exception) {
            CoreMediator.reportException(exception);
        }
        return countryCode;
    }

    private ServerEndpoint selectEntry(int countryCode, ServerEndpoint[] entries) {
        try {
            if (entries != null && entries.length > 0) {
                ServerEndpoint fallback = null;

                for (int i = 0; i < entries.length; i++) {
                    ServerEndpoint entry = entries[i];

                    // The first default entry is remembered but returned only when no entry
                    // matches; a matching entry anywhere in the array wins.
                    if (entry.isDefault() && fallback == null)
                        fallback = entry;

                    if (entry.matches(countryCode)) {
                        return entry;
                    }
                }

                return fallback;
            }
        } catch (Exception exception) {
            CoreMediator.reportException(exception);
        }
        return null;
    }

    private static ServerEndpoint[] parseEntries(String[] inputEntries) {
        ServerEndpoint[] entries = null;

        if (inputEntries == null || inputEntries.length == 0)
            return entries;

        List<ServerEndpoint> tmp = new ArrayList<ServerEndpoint>(inputEntries.length);

        for (int i = 0; i < inputEntries.length; i++) {
            // Fields are positional: 0 is the range minimum, 1 the URL, 2 the range maximum and 3
            // the description. For example, '262;U;;D' gives 262, U, 0, D.
            String[] cfg_line = inputEntries[i].split(";", -1);
            if (cfg_line != null && cfg_line.length > 0) {
                try {
                    int rangeMin = 0;
                    int rangeMax = 0;
                    String url = null;
                    String description = null;
                    int len = cfg_line.length;
                    // A single-field line still yields an endpoint, with a null URL and both range
                    // values 0.
                    if (len > 1) {
                        try {
                            // An unparseable number stays 0 and the line is still kept.
                            rangeMin = Integer.parseInt(cfg_line[0]);
                        } catch (Exception exception) {
                        }

                        url = cfg_line[1];
                    }

                    try {
                        if (len > 2 && cfg_line[2] != null && cfg_line[2].length() > 0) {
                            rangeMax = Integer.parseInt(cfg_line[2]);
                        }
                    } catch (Exception e) {
                    }

                    if (len > 3) {
                        description = cfg_line[3];
                    }

                    ServerEndpoint entry = new ServerEndpoint(rangeMin, url, rangeMax, description);
                    tmp.add(entry);

                } catch (Exception exception) {
                    CoreMediator.reportException(exception);
                }
            }
        }
        // Returns null rather than an empty array when no line produced an endpoint.
        if (tmp.size() > 0) {
            entries = tmp.toArray(new ServerEndpoint[tmp.size()]);
        }

        return entries;
    }

}
