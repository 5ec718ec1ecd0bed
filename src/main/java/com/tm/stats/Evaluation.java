package com.tm.stats;

import com.tm.monitoring.CoreMediator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Reads interface byte counters from /proc/net/dev and /sys/class/net.
 */
public final class Evaluation {
   private static final String IFX_RMNET = "rmnet";
   private static final String IFX_ETH0 = "eth0";
   private static final String IFX_WLAN0 = "wlan0";
   private static final String IFX_PDP0 = "pdp0";
   private static final String PATH_NET = "/sys/class/net/";

   private Evaluation() {
   }

   /**
    * Sums the counters of /proc/net/dev into stats: rmnet* and pdp0 count as mobile, eth0 and
    * names ending in wlan0 as Wi-Fi, other interfaces are skipped. The stats are reset first.
    */
   public static void refresh(LegacyStats stats) {
      BufferedReader reader = null;
      try {
         stats.reset();
         reader = new BufferedReader(new FileReader("/proc/net/dev"));
         String line;
         int lineNo = 0;
         while ((line = reader.readLine()) != null) {
            // The first two lines are headers
            if (lineNo++ < 2) {
               continue;
            }
            int idx = line.indexOf(':');
            if (idx <= 0) {
               continue;
            }
            String iface = line.substring(0, idx).trim();
            boolean mobile;
            if (iface.startsWith(IFX_RMNET) || iface.equals(IFX_PDP0)) {
               mobile = true;
            } else if (iface.equals(IFX_ETH0) || iface.endsWith(IFX_WLAN0)) {
               mobile = false;
            } else {
               continue;
            }
            String[] values = line.substring(idx + 1).trim().split("\\s+", 10);
            if (values.length >= 10) {
               long rx = Long.parseLong(values[0]);
               long tx = Long.parseLong(values[8]);
               if (mobile) {
                  stats.addMobileBytes(rx, tx);
               } else {
                  stats.addWifiBytes(rx, tx);
               }
            }
         }
      } catch (Exception e) {
         CoreMediator.reportException(e);
      } finally {
         try {
            if (reader != null) {
               reader.close();
            }
         } catch (Exception e) {
            CoreMediator.reportException(e);
         }
      }
   }

   /**
    * Received bytes of an interface, 0 if it does not exist or cannot be read.
    */
   public static long getRxBytes(String iface) {
      return readCounter(iface, "rx_bytes");
   }

   public static long getTxBytes(String iface) {
      return readCounter(iface, "tx_bytes");
   }

   private static long readCounter(String iface, String name) {
      BufferedReader reader = null;
      try {
         File file = new File(PATH_NET + iface + "/statistics/" + name);
         if (file.exists()) {
            reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            if (line != null) {
               return Long.parseLong(line.trim());
            }
         }
      } catch (Exception e) {
         CoreMediator.reportException(e);
      } finally {
         try {
            if (reader != null) {
               reader.close();
            }
         } catch (Exception e) {
            CoreMediator.reportException(e);
         }
      }
      return 0;
   }
}
