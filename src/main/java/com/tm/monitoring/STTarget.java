package com.tm.monitoring;

public class STTarget {
    
    /** placeholder identifier to substitute with server index */
    final static String SERVER_IDX = "[SERVER_IDX]";
    
    int low;
    int high;
    String url;
    String countryCode;
    int max;

    public STTarget() {
        this(200299, "http://st-de[SERVER_IDX].servers.example", 8, "DE");
    }

    public STTarget(final int code, final String url, final int max, final String countryCode) {
        low = code / 1000;
        high = code % 1000;
        this.url = url;
        this.max = Math.max(1, max);
        this.countryCode = countryCode;
    }
    
    public STTarget(final int code, final String url, final String countryCode) {
        this(code, url, 1, countryCode);
    }
    
    /**
     * @return the countryCode
     */
    public String getCountryCode() {
        return countryCode;
    }

    public String getBaseURL(final long ts) {
        String baseURL = url;

        if (max > 1) {
            int idx = (int) (ts % max);
            if (idx == 0) {
                idx = max;
            }
            baseURL = baseURL.replace(SERVER_IDX, String.valueOf(idx));
        }
        return baseURL;
    }
}
