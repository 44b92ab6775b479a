package com.belrolin.analytics;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The CPU name as the kernel reports it in /proc/cpuinfo: the "Hardware" line, else the first
 * "model name" line; "" when there is neither or the file can't be read.
 */
public class CpuData {
    private static final String TAG = "AndroidUserData";
    private static final String CPU_INFO_PATH = "/proc/cpuinfo";

    private final List<String> cpuInfoLines = new ArrayList<>();
    private String cpuName = "";

    /**
     * Reads every line once. A read failure only logs, keeping any lines read before it, and the
     * name then falls back to "".
     */
    public void loadLibrary(Context context) {
        try (BufferedReader reader = new BufferedReader(new FileReader(CPU_INFO_PATH))) {
            String line;
            while ((line = reader.readLine()) != null) {
                cpuInfoLines.add(line);
            }
        } catch (IOException ex) {
            Log.i(TAG, "Failed to read " + CPU_INFO_PATH);
        }
    }

    /**
     * Call after loadLibrary. Before it there are no lines, so both lookups give "".
     */
    public void initLibrary() {
        String hardware = findValue("Hardware");
        cpuName = hardware.isEmpty() ? findValue("model name") : hardware;
    }

    public String getCpuName() {
        return cpuName;
    }

    // Lines look like "model name\t: Intel(R) Xeon(R) CPU"
    private String findValue(String key) {
        for (String line : cpuInfoLines) {
            int separator = line.indexOf(':');
            // separator > 0 skips lines with no colon or a leading one. The key must equal the
            // whole trimmed text before the first colon.
            if (separator > 0 && line.substring(0, separator).trim().equals(key)) {
                return line.substring(separator + 1).trim();
            }
        }
        return "";
    }
}
