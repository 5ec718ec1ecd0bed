/*
 * Parsed netperform settings; measurement upload stays off unless enabled.
 */
package com.tm.netperform;

class UploadConfig {

  boolean uploadMeasurements = false;
}
