package com.tm.network.probe;

import com.tm.monitoring.CoreMediator;
import com.tm.router.query.CellRecord;

import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;

public class PingHelper {
    /**
     * Parse ping command output and store the four "/"-separated summary
     * values into the result.
     *
     * @param from    output of the ping process.
     * @param target  second text stored with the result.
     * @param from_p1 status code
     * @param from_p2 status message
     * @return result filled with the information available from the ping output.
     */
    public static CellRecord parsePingResult(final String from, final String target, final int from_p1, final String from_p2) {
        // Stores the inputs first. Status 506 later overwrites code and message on empty output or
        // unparseable numbers.
        CellRecord result = new CellRecord();

        result.setSignalLevel(from_p1).setProvider(from_p2).setName(from == null ? "" : from)
                .setAddress(target == null ? "" : target);

        if (from == null || from.length() == 0) {
            result.setSignalLevel(506).setProvider("Invalid ping response");
            return result;
        }

        // The summary is used only when "---" sits past index 0. The " = " search starts from the
        // beginning of the output, e.g. "... = 1.1/2.2/3.3/0.4 ms" gives the text up to the next
        // space.
        int startIdx = from.indexOf("---");

        if (startIdx > 0)
            startIdx = from.indexOf(" = ");

        if (startIdx > 0)
            startIdx += 3;

        int endIdx = from.indexOf(" ", startIdx);

        if (startIdx > 0 && endIdx > startIdx) {
            String[] values = from.substring(startIdx, endIdx).split("/");
            // Any count other than four leaves the values unset and keeps the input status.
            if (values != null && values.length == 4) {
                try {
                    result.setLatitude(Double.parseDouble(values[0])).setAccuracy(Double.parseDouble(values[1]))
                            .setLongitude(Double.parseDouble(values[2])).setAltitude(Double.parseDouble(values[3]));
                } catch (Exception e) {
                    result.setSignalLevel(506).setProvider("Can not parse ping values");
                }
            }
        }

        return result;
    }

    /**
     * Reads the raw ping output back from the name field set by parsePingResult.
     */
    public static double getAverageRtt(final CellRecord from) {
        double result = 0.0;
        result = parseAverageRtt(from.getName());
        return result;
    }

    /**
     * Parse ping output and extract the round-trip times.
     *
     * @param from output of the ping process.
     * @return average of the three lowest of five round-trip times, or 0.
     */
    private static double parseAverageRtt(final String from) {
        double result = 0.0;

        if (from == null || from.length() == 0)
            return result;

        // # of ping return packages is 5, we want to take the average
        int packageCount = 5;

        double[] rttValues = new double[packageCount];

        // label as in linux ping response : ms
        final String marker = "time=";
        String restrict = "ms";
        int index_marker = marker.length();
        int currentIdx = 0;
        int textLen = from.length();

        int markerPos = from.indexOf(marker, currentIdx);
        int restrictPos = from.indexOf(restrict, markerPos);
        int counter = 0;

        // Takes each "time=" value up to the next "ms". Only the first five count. Unparseable
        // readings still count and stay 0.
        while (markerPos > 0 && restrictPos > markerPos && restrictPos < textLen) {
            currentIdx = markerPos + index_marker;

            if (restrictPos > currentIdx) {
                String exctractedTime = from.substring(currentIdx, restrictPos);
                if (counter >= 0 && counter < rttValues.length) {
                    double tmp = 0;
                    try {
                        tmp = Double.parseDouble(exctractedTime.trim());
                        rttValues[counter] = tmp;
                    } catch (Exception e) {
                    }
                    counter++;
                }
            }
            markerPos = from.indexOf(marker, currentIdx);
            restrictPos = from.indexOf(restrict, markerPos);
        }

        // Fewer than five readings give 0. Example: 10, 12, 11, 30, 9 sorts to 9, 10, 11, averages
        // 10.0, and is cast to an int, so 10.33 would become 10.
        if (counter == packageCount) {
            Arrays.sort(rttValues);
            double average = 0;
            for (int i = 0; i < 3; i++) {
                average += rttValues[i];
            }
            average = average / 3.0;
            result = (int) average;
        }

        return result;
    }

    /**
     * Extract IP address from URL.
     */
    public static String resolveHostAddress(final URL from) {
        String ipAddress = "";

        try {
            // May block on a DNS lookup. Any failure returns "".
            InetAddress inetAdress = InetAddress.getByName(from.getHost());
            if (inetAdress != null) {
                ipAddress = inetAdress.getHostAddress();
            }
        } catch (Exception exception) {
            CoreMediator.reportException(exception);

        }

        return ipAddress;
    }
}
