/*
 * Measures internal and removable storage in bytes using StatFs. initialize() fills the internal
 * pair with the system root and data partitions added together. It then fills the removable pair
 * from the first removable volume found. The internal values stay -1 if initialize() was not
 * called or the StatFs calls failed. The removable values become 0 when no volume is found or
 * measuring it fails.
 */
package com.belrolin.analytics;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import java.io.File;

public class StorageDataProvider {
    private static final String TAG = "AndroidUserData";

    private final Activity currentActivity;

    /**
     * -1 marks "not measured". initStorageSize leaves it unchanged when an exception is thrown,
     * while initExternalStorageSize always overwrites the extended pair.
     */
    private long storageTotalSize = -1;
    private long storageFreeSize = -1;

    private long extendedStorageTotalSize = -1;
    private long extendedStorageFreeSize = -1;

    StorageDataProvider(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public void initialize() {
        initStorageSize();
        initExternalStorageSize();
    }

    public long getStorageTotalSize() {
        return storageTotalSize;
    }

    public long getStorageFreeSize() {
        return storageFreeSize;
    }

    public long getExtendedStorageTotalSize() {
        return extendedStorageTotalSize;
    }

    public long getExtendedStorageFreeSize() {
        return extendedStorageFreeSize;
    }

    private void initStorageSize() {
        try {
            final StatFs rootFs = new StatFs(Environment.getRootDirectory().getAbsolutePath());
            final StatFs dataFs = new StatFs(Environment.getDataDirectory().getAbsolutePath());

            // Both StatFs objects are built before any field is assigned, so a failure on either
            // leaves both totals at -1. For example, a 4 GiB system partition plus a 60 GiB data
            // partition gives 64 GiB.
            storageTotalSize = getDirTotalCapacity(rootFs) + getDirTotalCapacity(dataFs);
            storageFreeSize = getDirFreeCapacity(rootFs) + getDirFreeCapacity(dataFs);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * These locals shadow the internal-storage fields, so only the extended fields are written,
     * and only at the end.
     */
    private void initExternalStorageSize() {
        String storagePath = getExternalStoragePath();

        long storageTotalSize = 0;
        long storageFreeSize = 0;
        if (!storagePath.isEmpty()) {
            File storageDir = new File(storagePath);
            if (storageDir.exists()) {
                try {
                    StatFs storageDiskStatFs = new StatFs(storageDir.getPath());
                    storageTotalSize = getDirTotalCapacity(storageDiskStatFs);
                    storageFreeSize = getDirFreeCapacity(storageDiskStatFs);
                }catch (Exception ex){
                    Log.i(TAG, "Failed to get total size of extended storage");
                    ex.printStackTrace();
                }
            }
        }

        this.extendedStorageTotalSize = storageTotalSize;
        this.extendedStorageFreeSize = storageFreeSize;
    }

    private long getDirTotalCapacity(StatFs stat) {
        // Block count times block size. For example, 1,000,000 blocks × 4096 bytes gives
        // 4,096,000,000 bytes. The free size uses the blocks available to applications instead.
        return stat.getBlockCountLong() * stat.getBlockSizeLong();
    }

    private long getDirFreeCapacity(StatFs stat) {
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    /**
     * From API 30, returns the directory of the first removable, mounted StorageVolume that
     * exists. Earlier versions take the first existing /storage entry reported as removable.
     * Entries that are not storage devices throw IllegalArgumentException and are skipped. Returns
     * "" when nothing matches.
     */
    private String getExternalStoragePath() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final StorageManager storageManager = currentActivity.getSystemService(StorageManager.class);
            if (storageManager != null) {
                for (StorageVolume volume : storageManager.getStorageVolumes()) {
                    if (volume.isRemovable() && Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                        File dir = volume.getDirectory();
                        if (dir.exists()) {
                            return dir.getAbsolutePath();
                        }
                    }
                }
            }
        } else {
            File folder = new File("/storage");
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    try {
                        if (file.exists() && Environment.isExternalStorageRemovable(file)) {
                            return file.getAbsolutePath();
                        }
                    } catch (IllegalArgumentException ignored) {
                        continue;
                    }
                }
            }
        }

        return "";
    }
}
