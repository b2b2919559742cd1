/*
 * Runs the system ping binary once against the given address and returns the round-trip time in
 * whole milliseconds, or 1000 when ping exits nonzero or anything throws; output lines are scanned
 * for "time=" and the smallest parsed value wins.
 */
package cn.lanrevik.network;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class PingNet {
    public PingNet() {
    }

    public static int getPingDelay(String ip){
        // Returned on nonzero exit or any exception, so callers cannot tell failure from a
        // measured 1000 ms.
        int failDelay = 1000;
        Process pingProcess = null;
        try {
            // -c 1 sends one probe and -w 1 limits the run to one second; the address is appended
            // as given.
            pingProcess = Runtime.getRuntime().exec("/system/bin/ping -c 1 -w 1 " + ip);
            // Blocks until ping exits, and only exit status 0 leads to reading its output.
            int status = pingProcess.waitFor();
            if (status == 0) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(pingProcess.getInputStream()));
                String delayText;
                String line = null;
                // Starting at 1000 means a zero exit with no parsable line still returns 1000, and
                // any reading above 1000 is capped there.
                int minDelay = 1000;
                while ((line = reader.readLine()) != null) {
                    // the delay sits between "time=" and "ms" in the ping output
                    int msIndex = line.indexOf("ms");
                    int timeIndex = line.indexOf("time=");
                    if (msIndex > 0 && timeIndex > 0) {
                        // Keeps only a "time=" close to its "ms", e.g. "time=0.045 ms" yields "0.045".
                        if ((msIndex - timeIndex) < 12) {
                            timeIndex += "time=".length();
                            delayText = line.substring(timeIndex, msIndex);
                            delayText = delayText.trim();
                            // The cast truncates, e.g. "0.045" gives 0 and "12.9" gives 12.
                            int delay = (int) Double.parseDouble(delayText);
                            minDelay = Math.min(delay, minDelay);
                        }
                    }
                }
                return minDelay;
            }
        } catch (Exception ex) {
        } finally {
            // closes the process's streams too
            if (pingProcess != null) pingProcess.destroy();
        }
        return failDelay;
    }
}
