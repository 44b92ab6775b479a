/*
 * Works out the CPU name, vendor and the lowest and highest core frequencies for one collection
 * pass. initialize() must run before the getters: it loads and initializes a CpuData instance,
 * then fills every field, and the getters only return the stored values. The name comes from
 * Build.SOC_MODEL or from CpuData, depending on the API level, and cpuNameSource records which one
 * was used. The frequencies come from each /sys/devices/system/cpu/cpuN directory's cpufreq files,
 * read through a cat subprocess. The result is the largest cpuinfo_max_freq and the smallest
 * cpuinfo_min_freq.
 */
package com.belrolin.analytics;

import android.app.Activity;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

public class CpuDataProvider {

    /**
     * Values stored in cpuNameSource: SOURCE_LIBRARY when the name came from CpuData,
     * SOURCE_SYSTEM when it came from a Build field.
     */
    private static final String SOURCE_LIBRARY = "l";
    private static final String SOURCE_SYSTEM = "s";
    private final Activity currentActivity;

    private CpuData cpuData;
    private String cpuVendor;
    private String cpuName;
    private String cpuNameSource;
    private int maxCpuFrequency;
    private int minCpuFrequency;

    CpuDataProvider(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    /**
     * cpuData must be loaded first, because initCpuNameParameter reads it on its fallback paths.
     */
    public void initialize() {
        this.cpuData = loadCpuData();
        initCpuNameParameter();
        this.cpuVendor = initCpuVendor();
        this.minCpuFrequency = initMinCpuFrequency();
        this.maxCpuFrequency = initMaxCpuFrequency();
    }

    public int getMinCpuFrequency() {
        return minCpuFrequency;
    }

    public int getMaxCpuFrequency() {
        return maxCpuFrequency;
    }

    public String getCpuName() {
        return cpuName;
    }

    public String getCpuNameSource() {
        return cpuNameSource;
    }

    public String getCpuVendor() {
        return this.cpuVendor;
    }

    /**
     * Every initialize() call makes a new CpuData and runs loadLibrary, then initLibrary, using
     * the Application context.
     */
    private CpuData loadCpuData() {
        CpuData cpuData = new CpuData();
        cpuData.loadLibrary(currentActivity.getApplication());
        cpuData.initLibrary();
        return cpuData;
    }

    /**
     * On API 31+ Build.SOC_MODEL is tried first and CpuData is the fallback when it is empty or
     * Build.UNKNOWN; on older versions CpuData is tried first and Build.BOARD is the fallback. On
     * API 31+ the CpuData value is used even if it is empty.
     */
    private void initCpuNameParameter() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            this.cpuName = android.os.Build.SOC_MODEL;

            if (this.cpuName.isEmpty() || Build.UNKNOWN.equals(this.cpuName)) {
                this.cpuName = cpuData.getCpuName();
                this.cpuNameSource = SOURCE_LIBRARY;
            } else {
                this.cpuNameSource = SOURCE_SYSTEM;
            }
        } else {
            this.cpuName = cpuData.getCpuName();
            if (this.cpuName == null || this.cpuName.isEmpty()) {
                this.cpuName = Build.BOARD;
                this.cpuNameSource = SOURCE_SYSTEM;
            } else {
                this.cpuNameSource = SOURCE_LIBRARY;
            }
        }
    }

    /**
     * From API 31 the SoC manufacturer is used as the vendor; on earlier versions Build.HARDWARE
     * is used.
     */
    private String initCpuVendor() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            return android.os.Build.SOC_MANUFACTURER;
        } else {
            return Build.HARDWARE;
        }
    }

    /**
     * Returns the highest cpuinfo_max_freq across cores, in the file's own units (kHz for Linux
     * cpufreq), or 0 when no core gives a readable value.
     */
    private int initMaxCpuFrequency() {
        int maxFreq = 0;
        try {
            final File[] cpuCoreDirs = getAllCpuDirectories();
            final int size = cpuCoreDirs.length;
            if (size < 1) {
                return 0;
            }

            // pos stays -1 until the first core parses, so the comparison below always indexes a
            // parsed entry. Cores with a missing or unparsable file are skipped and can never win.
            // For example, with cores reading 1800000, a missing file and 2400000, pos goes to 0
            // and then to 2, giving 2400000.
            int pos = -1;
            int freqs[] = new int[size];

            for (int i = 0; i < size; i++) {
                File curFile = new File(cpuCoreDirs[i], "cpufreq/cpuinfo_max_freq");

                if (!curFile.exists()) {
                    continue;
                }

                try {
                    // readSystemFile returns "" on I/O failure, and parseInt rejects that, so the
                    // inner catch skips the core.
                    int curFreq = Integer.parseInt(readSystemFile(curFile.getPath()));
                    freqs[i] = curFreq;
                    if (pos < 0) {
                        pos = i;
                    }
                }
                catch (Exception ex) {
                    continue;
                }

                if (freqs[pos] < freqs[i]) {
                    pos = i;
                }
            }
            maxFreq = pos >= 0 ? freqs[pos] : 0;

        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }

        return maxFreq;
    }

    /**
     * Mirrors initMaxCpuFrequency but keeps the smallest cpuinfo_min_freq. There is no exists()
     * check here, so a missing file is skipped only when its empty output fails to parse.
     */
    private int initMinCpuFrequency() {
        int minFreq = 0;
        try {
            final File[] cpuCoreDirs = getAllCpuDirectories();
            final int numCpuCores = cpuCoreDirs.length;
            if (numCpuCores < 1) {
                return 0;
            }

            int pos = -1;
            int freqs[] = new int[numCpuCores];

            for (int i = 0; i < numCpuCores; ++i) {
                File curFile = new File(cpuCoreDirs[i], "cpufreq/cpuinfo_min_freq");
                try {
                    int curFreq = Integer.parseInt(readSystemFile(curFile.getPath()));
                    freqs[i] = curFreq;
                    if (pos < 0) {
                        pos = i;
                    }
                }
                catch (Exception ex) {
                    continue;
                }

                // Only parsed entries are compared, so the 0 in unread slots never wins. For
                // example, 300000 and 576000 give 300000.
                if (freqs[pos] > freqs[i]) {
                    pos = i;
                }
            }

            minFreq = pos >= 0 ? freqs[pos] : 0;

        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }

        return minFreq;
    }

    /**
     * Matches cpu0, cpu1, … but not siblings such as cpufreq or cpuidle. When the directory is
     * unreadable listFiles returns null, and an empty array is returned instead.
     */
    private File[] getAllCpuDirectories() {
        try {
            File[] cpuDirs = new File("/sys/devices/system/cpu/").listFiles(new CpuFilter());
            return cpuDirs != null ? cpuDirs : new File[0];
        } catch (Exception ex) {
            ex.printStackTrace();
            return new File[0];
        }
    }

    // Accepts per-core directories such as cpu0, cpu1, ...
    private class CpuFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                return true;
            }
            return false;
        }
    }

    /**
     * Runs /system/bin/cat on the path and joins its stdout lines with no separator. It returns ""
     * on IOException and does not wait for the process to exit.
     */
    private String readSystemFile(String fileName) {

        Process process = null;
        try {
            ProcessBuilder cmd = new ProcessBuilder("/system/bin/cat", fileName);
            process = cmd.start();
            InputStream inputStream = process.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder output = new StringBuilder();
            String line;
            while ((line = reader.readLine())!= null){
                output.append(line);
            }
            reader.close();
            return output.toString();
        } catch (IOException ex){
            ex.printStackTrace();
            return "";
        } finally {
            // Also closes the process's streams, including the reader's on an exception.
            if (process != null) {
                process.destroy();
            }
        }
    }
}
