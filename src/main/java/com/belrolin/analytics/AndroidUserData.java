/*
 * Collects device facts (brand, API level, root and emulator flags, CPU, storage, carrier,
 * headphones, time zone) on a background thread and hands the filled UserData to
 * AndroidUserDataProxy callers. Free RAM is the one value sampled in the constructor. getAllData
 * moves dataStatus from None to InitializationInProgress to Initialized and never back, so
 * collection starts at most once per instance. Callers that arrive during collection are queued,
 * and the worker answers them after the first caller. Callers that arrive after collection are
 * answered at once on their own thread.
 */
package com.belrolin.analytics;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.belrolin.analytics.utilities.EmulatorDetector;
import com.belrolin.analytics.utilities.RootChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings({"deprecation", "WeakerAccess"}) public class AndroidUserData {
	private static final String TAG = "AndroidUserData";

	private final Activity 	currentActivity;
	private final String 	gpuName;
	private final UserData 	userData;
	// Proxies that asked while collection was running. getAllData adds to it under the instance
	// lock, and the worker drains and clears it after answering the first caller.
	private final List<AndroidUserDataProxy> 	userDataRequests;
	private UserDataStatus dataStatus = UserDataStatus.None;

	public AndroidUserData(Activity activity, String gpuName) {
		this.userDataRequests = new ArrayList<>();
		this.currentActivity = activity;
		this.gpuName = gpuName;
		this.userData = new UserData();
		// Sampled once here rather than in the worker, so the value reflects free memory when this
		// object was built, not when the data is sent.
		this.userData.freeRamOnStartup = getRamFreeSize();
	}

	// Synchronized so that reading and setting dataStatus and adding to the queue happen
	// atomically against other callers and against the worker's status update.
	public synchronized void getAllData(final AndroidUserDataProxy jniObject) {
		if (jniObject == null) {
			Log.e(TAG, "Received AndroidUserDataProxy is null");
			return;
		}

		if (dataStatus == UserDataStatus.Initialized) {
			userData.SendUserData(jniObject);
			return;
		}
		else if (dataStatus == UserDataStatus.InitializationInProgress) {
			Log.w(TAG, "getAllData called while data collection is still in progress");
			userDataRequests.add(jniObject);
			return;
		}

		// Set before the worker is submitted, so any caller arriving while it runs takes the queue
		// branch instead of starting a second collection.
		dataStatus = UserDataStatus.InitializationInProgress;

		// A new executor is made for each collection. shutdown() below still lets the submitted
		// task run to completion, and then the thread may end.
		ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
		singleThreadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				userData.brandName = Build.BRAND;
				userData.manufacturerName = Build.MANUFACTURER;
				userData.apiVersion = String.valueOf(Build.VERSION.SDK_INT);
				userData.isRooted = RootChecker.isRootedDevice();
				userData.isEmulator = EmulatorDetector.isEmulator(currentActivity.getApplication(), gpuName);


				// Each provider reads nothing until initialize() is called; before that, the CPU
				// getters return null or 0 and the storage getters return -1.
				CpuDataProvider cpuProvider = new CpuDataProvider(currentActivity);
				cpuProvider.initialize();
				userData.cpuName = cpuProvider.getCpuName();
				userData.cpuNameSource = cpuProvider.getCpuNameSource();
				userData.cpuVendor = cpuProvider.getCpuVendor();
				userData.maxCpuFrequency = cpuProvider.getMaxCpuFrequency();
				userData.minCpuFrequency = cpuProvider.getMinCpuFrequency();

				StorageDataProvider storageProvider = new StorageDataProvider(currentActivity);
				storageProvider.initialize();
				userData.mainStorageFreeSize = storageProvider.getStorageFreeSize();
				userData.mainStorageTotalSize = storageProvider.getStorageTotalSize();
				userData.extendedStorageFreeSize = storageProvider.getExtendedStorageFreeSize();
				userData.extendedStorageTotalSize = storageProvider.getExtendedStorageTotalSize();

				userData.connectionCarrierName = getCarrierName();
				userData.isHeadphonesPlugged = isHeadphonesConnected();
				userData.timeZoneId = TimeZone.getDefault().getID();

				// Set under the same lock getAllData uses, so a caller arriving after this point
				// is answered directly rather than added to a queue that is about to be drained.
				synchronized (AndroidUserData.this) {
					dataStatus = UserDataStatus.Initialized;
				}

				// The first caller is answered on the worker thread, not on the thread that called
				// getAllData.
				userData.SendUserData(jniObject);

				// Answer the requests queued while collection was running
				if (!userDataRequests.isEmpty()) {
					for (AndroidUserDataProxy item : userDataRequests) {
						userData.SendUserData(item);
					}
					userDataRequests.clear();
				}
			}
		});
		singleThreadExecutor.shutdown();
	}

	// Returns availMem in bytes from ActivityManager.MemoryInfo, or -1 when the activity service
	// is unavailable.
	public long getRamFreeSize() {
		final ActivityManager activityManager =
				(ActivityManager) currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager != null) {
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo);
			return memoryInfo.availMem;
		} else {
			System.err.println("Unable to getMemoryInfo. ActivityManager was null");
			return -1;
		}
	}

	// Returns false when AudioManager is missing. Below API 23 it checks the wired, SCO and A2DP
	// flags; from API 23 on it returns true as soon as any output device is wired headphones, a
	// wired headset, Bluetooth SCO or Bluetooth A2DP.
	public boolean isHeadphonesConnected() {
		final AudioManager audioManager = (AudioManager) currentActivity
				.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager == null) {
			return false;
		}

		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return audioManager.isWiredHeadsetOn() || audioManager.isBluetoothScoOn()
					|| audioManager.isBluetoothA2dpOn();
		}

		final AudioDeviceInfo[] audioDevices = audioManager
				.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
		for (AudioDeviceInfo deviceInfo : audioDevices) {
			if (deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
					|| deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
					|| deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
					|| deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
				return true;
			}
		}
		return false;
	}

	// Prefers the network operator name and falls back to the SIM operator name. A null or empty
	// result gives "", and so does any exception, including a null TelephonyManager.
	private String getCarrierName()
	{
		try {
			final TelephonyManager manager = (TelephonyManager) currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
			String carrierName = manager.getNetworkOperatorName();
			if (carrierName == null || carrierName.isEmpty()) {
				carrierName = manager.getSimOperatorName();
			}
			return (carrierName != null && !carrierName.isEmpty()) ? carrierName : "";
		} catch (Exception ex) {
			return "";
		}
	}

}
