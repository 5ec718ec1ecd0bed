/*
 * Holds one day's whole seconds in each service state. QosTracker.archiveToday writes the
 * package-private fields directly, and QosTracker reads them back for its reports and usage
 * percentage.
 */
package com.tm.history;

public class StateDurations {

  public void setFirstServiceSec(int firstServiceSec) {
    this.firstServiceSec = firstServiceSec;
  }

  public void setLastServiceSec(int lastServiceSec) {
    this.lastServiceSec = lastServiceSec;
  }

  public void setNoServiceSec(int noServiceSec) {
    this.noServiceSec = noServiceSec;
  }

  public void setPowerOffSec(int powerOffSec) {
    this.powerOffSec = powerOffSec;
  }

  public int getFirstServiceSec() {
    return firstServiceSec;
  }

  public int getLastServiceSec() {
    return lastServiceSec;
  }

  public int getNoServiceSec() {
    return noServiceSec;
  }

  public int getPowerOffSec() {
    return powerOffSec;
  }

  /**
   * Filled from QosTracker's in-service counter; lastServiceSec comes from emergency only and
   * noServiceSec from out of service.
   */
  int firstServiceSec;
  int lastServiceSec;
  int noServiceSec;

  int powerOffSec;

  @Override
  public String toString() {
    return "FS=" + firstServiceSec + "s; LS=" + lastServiceSec + "s; NS=" + noServiceSec + "s; PowerOff="
        + powerOffSec + "s";
  }
}
