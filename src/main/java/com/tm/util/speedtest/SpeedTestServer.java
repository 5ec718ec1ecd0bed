/*
 * A speed test server entry: a NetworkType subtype built only from an id.
 */
package com.tm.util.speedtest;

import com.tm.speedtest2.model.NetworkType;

public class SpeedTestServer extends NetworkType {

    public SpeedTestServer(long id) {
        super(id);
    }
}
