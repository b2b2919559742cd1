package cn.lanrevik.network;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Runs the system ping binary and turns its output into a round-trip delay in milliseconds.
 */
public class PingNet {
    public PingNet() {
    }

    /**
     * Returns the smallest delay found, capped at 1000 when no reply arrives, the command fails or
     * the delay cannot be parsed.
     */
    public static int getPingDelay(String ip){
        int failDelay = 1000;
        Process mPingProcess = null;
        try {
            // One packet (-c 1) with a one-second deadline (-w 1).
            mPingProcess = Runtime.getRuntime().exec("/system/bin/ping -c 1 -w 1 " + ip);
            // Exit status 0 means a reply came back.
            int status = mPingProcess.waitFor();
            if (status == 0) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(mPingProcess.getInputStream()));
                String rex;
                String line = null;
                int minDelay = 1000;
                while ((line = reader.readLine()) != null) {
                    // the delay sits between "time=" and "ms" in the ping output
                    int time_index = line.indexOf("ms");
                    int index = line.indexOf("time=");
                    if (time_index > 0 && index > 0) {
                        // Keeps only a "time=" close to its "ms", e.g. "time=0.045 ms" yields "0.045".
                        if ((time_index - index) < 12) {
                            index += "time=".length();
                            rex = line.substring(index, time_index);
                            rex = rex.trim();
                            // A parse failure falls into the catch and returns failDelay.
                            int delay = (int) Double.parseDouble(rex);
                            minDelay = Math.min(delay, minDelay);
                        }
                    }
                }
                return minDelay;
            }
        } catch (Exception ex) {
        } finally {
            // closes the process's streams too
            if (mPingProcess != null) mPingProcess.destroy();
        }
        return failDelay;
    }
}
