/*
 * Reads upload settings from a Bundle and, when they enable it, asks NetPerformContext to upload
 * stored measurements, logging the outcome through a listener. Parse or upload errors are reported
 * to CoreMediator and not rethrown.
 */
package com.tm.netperform;

import android.os.Bundle;

import com.tm.monitoring.CoreMediator;
import com.tm.util.Logger;
import com.ixvoza.netperform.NetPerformContext;

public class NetPerformUploader {

  private NetPerformParser parser = new NetPerformParser();

  public void handleBundle(Bundle bundle) {

    try {
      UploadConfig uploadConfig = parser.parseBundle(bundle);
      uploadIfEnabled(uploadConfig);

    } catch (Exception e) {
      CoreMediator.reportException(e);
    }
  }

  private void uploadIfEnabled(UploadConfig uploadConfig) {

    // With upload off nothing is sent.
    if (uploadConfig.uploadMeasurements) {
      NetPerformContext.uploadMeasurements(transmissionListener);
    }
  }

  /**
   * Callbacks only log the outcome; success, skip and failure trigger no retry here.
   */
  private NetPerformContext.MessageTransmissionListener transmissionListener =
      new NetPerformContext.MessageTransmissionListener() {

    @Override
    public void onTransmissionSuccess() {
      Logger.log("UAirshipMessageHandler", "onTransmissionSuccess");
    }

    @Override
    public void onTransmissionSkipped(long remainingIdleTime) {
      Logger.log("UAirshipMessageHandler", "onTransmissionSkipped::remainingIdleTime::" + remainingIdleTime);
    }

    @Override
    public void onTransmissionFailed(NetPerformContext.TransmissionFailedReason reason, String details) {
      Logger.log("UAirshipMessageHandler", "onTransmissionFailed::" + reason.toString() + "::" + details);
    }
  };
}
