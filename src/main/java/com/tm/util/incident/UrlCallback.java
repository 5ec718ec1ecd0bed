/*
 * Receives the coverage map URL chosen by ConfigFetcher, or its default.
 */
package com.tm.util.incident;

public interface UrlCallback {
    void onUrlReady(String url);
}
