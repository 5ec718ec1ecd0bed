/*
 * Runs on an AsyncTask background thread, checks whether an "su" command can be run and exits with
 * 0, and stores the boolean result in Prefs.
 */
package com.tm.util;

import android.os.AsyncTask;

import com.tm.storage.prefs.Prefs;

public class RootDetectionTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(final Void... params) {
        final boolean isRooted = isDeviceRooted();
        Prefs.setRooted(isRooted);
        return null;
    }

    private boolean isDeviceRooted() {
        try {
            boolean availability = false;
            final String[] command = {"su", "-v"};
            Process process = null;

            try {
                process = Runtime.getRuntime().exec(command);
                // waitFor blocks until su exits, and only exit code 0 counts as rooted. If exec
                // throws because su is not found, availability stays false.
                availability = (process.waitFor() == 0);
                if (!availability) {
                    // Throwing here sends a non-zero exit into the same debug log as a failed
                    // exec.
                    throw new Exception("device not rooted");
                }
            } catch (final Exception e) {
                Logger.debug("RootDetectionTask.ROOT", "exec(): " + e);
            } finally {
                if (process != null) {
                    // The child process is destroyed whenever exec returned one, whether or not
                    // the check passed.
                    process.destroy();
                }
            }

            return availability;
        } catch (final Exception ec) {
            Logger.error("RootDetectionTask", ec);
        }
        return false;
    }
}
