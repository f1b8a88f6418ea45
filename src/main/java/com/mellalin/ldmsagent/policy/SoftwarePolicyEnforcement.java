/*
 * Installs and removes apps described by software policies. enforcePolicy reads the stored
 * software policies and keeps only the newest enabler. It then checks each enabled policy against
 * one snapshot of installed packages. For enterprise packages it starts an AppDownloadThread; for
 * store links it posts a notification that opens the link. Each download thread retries download,
 * then installs through a silent-install helper chosen by stored licence flags, or by posting an
 * install notification. Two latches coordinate the threads: the caller's latch lets WiFi
 * enforcement wait for every download, and a local latch makes the enabler's own upgrade start
 * only after the other downloads finish.
 */
package com.mellalin.ldmsagent.policy;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.R;
import com.mellalin.ldmsagent.api.APIFactory;
import com.mellalin.ldmsagent.beans.Policy;
import com.mellalin.ldmsagent.beans.VersionComparator;
import com.mellalin.ldmsagent.manufacturer.motorola.MotorolaSilentInstall;
import com.mellalin.ldmsagent.manufacturer.samsung.SamsungSilentInstall;
import com.mellalin.ldmsagent.notificationProvider.NotificationDirector.NotificationConstants;
import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.PropertyStore;
import com.mellalin.ldmsagent.utils.SyncCountLatch;
import com.mellalin.ldmsagent.utils.Utils;
import com.mellalin.ldmsagent.webservices.AndroidHTTPClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SoftwarePolicyEnforcement {
	private static Logger logger = Logger.getLogger(LDMSAgent.class);
	/**
	 * Policy property keys. URL, PACKAGE_ID and PACKAGE_VERSION drive the install decision, and
	 * PAYLOAD_APP_FILE_STORE_NAME is written back after a successful download so uninstall can
	 * find the file.
	 */
	public static String PAYLOAD_APP_TYPE = "policy.software.application.type";
	public static String PAYLOAD_APP_FILE_STORE_NAME = "policy.software.app.storedURI";
	public static String URL = "policy.software.application.url";
	private static String PAYLOAD_NAME = "policy.software.application.name";
	public static String PAYLOAD_APP_LAST_REVISION = "lastrevision";
	public static String PACKAGE_ID = "policy.software.application.package.id";
	public static String PACKAGE_VERSION = "policy.software.application.package.version";
	public static String LAST_PACKAGE_VERSION = "lastPackageVersion";
	/**
	 * Values of PAYLOAD_APP_TYPE. Store entries only get a notification; enterprise entries are
	 * downloaded and installed.
	 */
	public final static String SOFTWARE_TYPE_STORE = "playUrl";
	public final static String SOFTWARE_TYPE_ENTERPRISE = "manifestUrl";

	/**
	 * FileProvider.getUriForFile needs a provider registered under this authority, or the API 24+
	 * install path in installSoftware throws.
	 */
	public static final String PRIVATE_PROVIDER_AUTHORITY = "com.mellalin.ldmsagent.ivantifileprovider";
	private static String APP_DIR = "$ANDROID_ASSETS";
	private static String LINE_DELIMETER = " 0 0";
	private static String SYS_DIRECTORY = " /system ";
	/**
	 * Shared static state: uninstallSoftware overwrites it with the stored licence value on every
	 * call.
	 */
	private static String isSafe = "";

	/**
	 * Returns task statuses taken from each policy's task id list. They are recorded as success
	 * before, and independent of, any download or install outcome. Downloads run asynchronously,
	 * so the method can return before installs finish, unless it blocks in waitForSelfUpgrade.
	 */
	public static HashMap<Integer, Integer> enforcePolicy(Context mContext, SyncCountLatch latch) {
		List<Policy> softwarePolicy = APIFactory.getPolicyApi().getSoftwarePolicies();
		HashMap<Integer, Integer> stats = new HashMap<Integer, Integer>();
		// Every download thread except the enabler's counts this latch, so the enabler upgrade can
		// wait for all of them.
		SyncCountLatch selfUpgradeLatch = new SyncCountLatch();
		Policy selfUpgradePolicy = null;
        if (softwarePolicy != null && !softwarePolicy.isEmpty()) {
            // Ignore (don't apply) Enabler policies when there are multiple
            // enabler policies.
            softwarePolicy = ignoreDuplicateEnablerPolicies(softwarePolicy);
            PackageManager pm = mContext.getPackageManager();
            // One snapshot for the whole loop; installs started during this pass are not visible
            // to the checks below.
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            for (Policy policy : softwarePolicy) {
                String appType = policy
                        .getPropertyValue(SoftwarePolicyEnforcement.PAYLOAD_APP_TYPE);
                String packageId = policy
                        .getPropertyValue(SoftwarePolicyEnforcement.PACKAGE_ID);
                HashMap<Integer, Integer> softwareStats = new HashMap<Integer, Integer>();
                // Comma-separated ids. For example, "12,13" records 12 and 13 as success, while
                // "12,x" logs the parse error and still records 12.
                String taskIdList = policy
                        .getPropertyValue("policy.taskIdList");
                if (taskIdList != null) {
                    String[] taskIds = taskIdList.split(",");
                    for (String taskId : taskIds) {
                        try {
                            softwareStats.put(Integer.parseInt(taskId),
                                    Policy.TASK_STATUS_SUCCESS);
                        } catch (NumberFormatException e) {
                            Log.e("SoftwarePolicyEnforce",
                                    String.format(
                                            "Unexpected exception parsing TaskIdList: %s",
                                            taskIdList));
                        }
                    }
                }
                PolicyEnforcementApi.mergeTaskStatuses(stats, softwareStats);
                // Disabled policies only contribute their task statuses; nothing is installed for
                // them.
                if (policy.isEnabled()) {
                    // Determine if app needs to be installed
                    boolean installationRequired = !isAppInstalled(packages,
                            policy.getPropertyValue(PACKAGE_ID));
                    // If the app is already installed check the version
                    if (!installationRequired && appType.equals(SOFTWARE_TYPE_ENTERPRISE)) {
                        // Only enterprise packages are version-checked. Example: policy "2.1"
                        // against installed "2.0" forces a reinstall, while a store app that is
                        // already installed is left alone.
                        String policyVersion = policy.getPropertyValue(PACKAGE_VERSION);
                        String installedVersion = getInstalledAppVersion(packages, packageId);

                        // If the installed version is different from the
                        // policy, need to push the new version.
                        if (!Utils.nullSafeEquals(policyVersion, installedVersion)) {
                            logger.debug(String.format(
                                    "Need update package because version mismatched %s != %s",
                                    policyVersion, installedVersion));
                            installationRequired = true;
                        }
                    }

                    if (installationRequired) {
                        logger.debug(String.format("Device software %s available for device.",
                                policy.getName()));
                        if (appType.equals(SOFTWARE_TYPE_ENTERPRISE)) {
                            // If we are trying to self update then wait until
                            // all other installations have completed
                            if (packageId != null
                                    && packageId.equals("com.wavelink.android")) {
                                selfUpgradePolicy = policy;
                            } else {
                                new AppDownloadThread(policy, mContext, latch, selfUpgradeLatch).start();
                            }
                        } else if (appType.equals(SOFTWARE_TYPE_STORE)) {
                            // open play store
                            String url = policy.getPropertyValue(URL);
                            openAppStore(policy.getName(), url, mContext);
                        }
                    }
                }
            }
            // The wait blocks the calling thread, which in enforcePolicies holds the class lock.
            // The enabler thread gets a null software latch so it does not count the latch just
            // waited on, but it still counts the caller's latch.
            if (selfUpgradePolicy != null) {
                waitForSelfUpgrade(selfUpgradeLatch);
                new AppDownloadThread(selfUpgradePolicy, mContext, latch, null).start();
            }
        }
		return stats;
	}

    /**
     * Matches package names ignoring case and returns the installed versionName, or null when the
     * package is absent.
     */
    private static String getInstalledAppVersion(List<PackageInfo> packages, String packageId) {
        for (PackageInfo packageInfo : packages) {
            if (packageInfo.applicationInfo.packageName.equalsIgnoreCase(packageId)) {
                return packageInfo.versionName;
            }
        }
        return null;
    }

    public static void unEnforcePolicy(Policy policy, Context mContext) {
		SoftwarePolicyEnforcement.uninstallSoftware(policy, mContext);
	}

	/**
	 * Uninstalls the package of every stored software policy, enabled or not.
	 */
	public static final void removeAllSoftware(Context mContext) {
		List<Policy> softwarePolicy = APIFactory.getPolicyApi()
				.getSoftwarePolicies();
		if (softwarePolicy != null) {
			for (Policy policy : softwarePolicy) {
				unEnforcePolicy(policy, mContext);
			}
		}
	}

    /** Only apply newest enabler **/
    private static List<Policy> ignoreDuplicateEnablerPolicies(List<Policy> softwarePolicy) {
        Policy appPolicy = null;
        List<Policy> enforcedPolicies = new ArrayList<Policy>();
        enforcedPolicies.addAll(softwarePolicy);

        for (Policy policy : softwarePolicy) {
            String packageId = policy.getPropertyValue(PACKAGE_ID);
            if ("com.wavelink.android".equalsIgnoreCase(packageId)) {
                if (appPolicy == null) {
                    appPolicy = policy;
                } else {
                    String thisVersion = policy.getPropertyValue(PACKAGE_VERSION);
                    String lastVersion = appPolicy.getPropertyValue(PACKAGE_VERSION);
                    if (!VersionComparator.isGreaterOrEqual(thisVersion, lastVersion)) {
                        // This one is older than the stored enabler, so
                        // remove it from the policies to enforce
                        enforcedPolicies.remove(policy);
                    } else {
                        // remove previous appPolicy and store this appPolicy
                        // for enforcement
                        enforcedPolicies.remove(appPolicy);
                        appPolicy = policy;
                    }
                }
            }
        }
        return enforcedPolicies;
    }

	/**
	 * Compares names ignoring case; a null packageId never matches, so it returns false.
	 */
	private static boolean isAppInstalled(List<PackageInfo> packages,
			String packageId) {
		for (PackageInfo packageInfo : packages) {
			if (packageInfo.applicationInfo.packageName
					.equalsIgnoreCase(packageId)) {
				logger.debug("AppInstalled true: " + packageInfo.packageName);
				return true;
			}
		}
		return false;
	}

	/**
	 * wifiLatch is the caller's latch from enforcePolicy. softwareLatch is the self-upgrade latch,
	 * which is null for the enabler's own thread.
	 */
	private static class AppDownloadThread extends Thread {

		private Policy policy;
		private Context context;
        private SyncCountLatch wifiLatch;
		private SyncCountLatch softwareLatch;

        public AppDownloadThread(Policy policy, Context context, SyncCountLatch wifiLatch,
				SyncCountLatch softwareLatch) {
			super();
			this.policy = policy;
			this.context = context;
			this.wifiLatch = wifiLatch;
			this.softwareLatch = softwareLatch;
		}

		@Override
		public void run() {
			try {
				// Counted up at the start of run, and always matched by the countDown calls in the
				// finally block.
				if (wifiLatch != null) {
					wifiLatch.countUp();
				}
				if (softwareLatch != null) {
					softwareLatch.countUp();
				}
				String result = null;
				// Up to five attempts, with a 5-second sleep after each failure, including the
				// fifth; i reaching 6 ends the loop. An interrupt only cuts that sleep short.
				for (int i = 1; result == null; i++) {
					if (i > 5) { // 5 tries in 25 seconds
						break;
					}
					result = download(policy, context);
					if (result == null) {
						// sleep before trying to redownload
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				if (result != null) {
					// Package the result as a URI object for easier handling
					File downloadedFile = context.getFileStreamPath(result);
                    Uri uri = Uri.fromFile(downloadedFile);

					logger.debug(String
							.format("Device payload %s has successfully downloaded to device and resides in temporary archive at location %s.",
									policy.getName(), uri.toString()));

    				String sSafeLicence = PropertyStore.getItem("SAFE_LICENCE");
                    String sMotoForWorkLicence = PropertyStore.getItem("EMDK_ENABLED");
    				String packageId = policy.getPropertyValue(SoftwarePolicyEnforcement.PACKAGE_ID);

                    // Detect if the app is currently installed and log.
                    boolean installed = isAppInstalled( context.getPackageManager().getInstalledPackages(0), packageId);
                    if (!installed) {
                        logger.debug(String.format("Device software %s is ready to be installed.",
                                policy.getName()));
                    } else {
                        logger.debug(String.format("Device software %s is ready to be upgraded.",
                                policy.getName()));
                    }
                    // SAFE
                    if (sSafeLicence != null && sSafeLicence.equals("success")) {
                        new SamsungSilentInstall().installSilentApk(uri.toString(), false);
                    }
                    // Work Enabled Devices
                    else if (sMotoForWorkLicence != null && sMotoForWorkLicence.equals("true")) {
                        if (! installed) {
                            MotorolaSilentInstall.getInstance().silentInstallApk(downloadedFile.getPath(), "Install", policy.getName());
                        } else {
                            MotorolaSilentInstall.getInstance().silentInstallApk(downloadedFile.getPath(), "Upgrade", policy.getName());
                        }
                    }
                    // General Device
                    else {
                        // The policy revision is passed as the name argument.
                        installSoftware(String.valueOf(policy.getRevision()), uri, context);
                    }
				} else {
					// Only a download that never succeeded changes this status; install results
					// are not reflected here.
					PropertyStore.setItem("Apply.Software.Status", "0");
				}
			} finally {
               // Counted down even when an exception escapes, so enforcePolicies and
               // waitForSelfUpgrade cannot wait forever on a crashed thread.
               if (softwareLatch != null) {
                    softwareLatch.countDown();
                }
				if (wifiLatch != null) {
                    wifiLatch.countDown();
                }
			}
		}
	}

	/**
	 * Open the given url in the default app store
	 */
	public static void openAppStore(String newName, String url, Context context) {
		// The store link is not opened directly: the view intent is attached to a notification
		// that the user taps.
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		createNotification(newName, NotificationConstants.ID_INSTALL_STORE_SOFTWARE, context, intent, context.getString(R.string.new_software_install_notify_instore));
	}

    /**
     * Create a notification
     */
    private static void createNotification(String newName, int noteId, Context context, Intent intent, String pendingNotificationMessage) {
        String appName = context.getString(R.string.app_name);
        Utils.notify(context, intent, pendingNotificationMessage, appName, noteId);
    }

	/**
	 * Returns the stored file name on success. Returns null for non-enterprise policies and on any
	 * exception, and the caller treats null as a reason to retry.
	 */
	public static String download(Policy policy, Context context) {
		InputStream is = null;
		FileOutputStream fos = null;
		String url = policy
				.getPropertyValue(SoftwarePolicyEnforcement.URL);
		String appType = policy
				.getPropertyValue(SoftwarePolicyEnforcement.PAYLOAD_APP_TYPE);
		String packageId = policy
				.getPropertyValue(SoftwarePolicyEnforcement.PACKAGE_ID);
		if (appType.equals(SOFTWARE_TYPE_ENTERPRISE)) { // determine if we need
														// to download
			String filename = packageId + ".apk";
			HttpURLConnection conn = null;
			try {
				conn = AndroidHTTPClient.getHttpConnection(url);
				conn.setUseCaches(false);
				conn.connect();
				is = conn.getInputStream();

                // From API 24 the file stays private and is shared through FileProvider; before
                // that it is made world-readable so the installer can open a file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
                } else {
                    fos = context.openFileOutput(filename, Context.MODE_WORLD_READABLE);
                }

				// Copies the response body to the file in 1 KB chunks until read returns -1.
				byte[] b = new byte[1024];
				int x = 0;
				while ((x = is.read(b)) != -1) {
					fos.write(b, 0, x);
				}
				// Records the file name on the policy so uninstallSoftware can locate and delete
				// the file later.
				APIFactory.getPolicyApi().updateProperty(
						PAYLOAD_APP_FILE_STORE_NAME, filename,
						policy.getGuid());
				return filename;
			} catch (Exception e) {
				logger.error("Error with download: " + e.fillInStackTrace());
				logger.error(String
						.format("Device payload %s has failed to download to the device, download for reason %s.",
								policy.getName(), e.fillInStackTrace().toString()));
			} finally {
				// Closes both streams quietly; errors while closing are ignored.
				try {
					if (fos != null) {
						fos.close();
						fos = null;
					}
					if (is != null) {
						is.close();
						is = null;
					}
				} catch (Exception e) {
				}
			}
		}
		return null;
	}

	/**
	 * Blocks until every non-enabler download thread has counted the latch down.
	 */
	private static void waitForSelfUpgrade(SyncCountLatch latch) {
		logger.debug("waiting for other application installation complete");
		latch.await();
		logger.debug("install enabler now");
	}

	/**
	 * Builds an install-package view intent and posts it as a notification, so installation starts
	 * only when the user taps it.
	 */
	private static void installSoftware(String newName, Uri uri, Context mContext) {
		// Starting with API level 24 the installer is handed a content URI
		// from the file provider instead of a file URI
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(mContext, PRIVATE_PROVIDER_AUTHORITY, new File(uri.getPath()));
		}



		Intent intent = new Intent(Intent.ACTION_VIEW);


		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		// Every activity that can handle the install intent is granted read and write access to
		// the URI, because a content URI is unreadable without a grant.
		List<ResolveInfo> resInfoList = mContext.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo resolve : resInfoList) {
			mContext.grantUriPermission(resolve.activityInfo.packageName, uri,
					Intent.FLAG_GRANT_WRITE_URI_PERMISSION
							| Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		createNotification(newName, NotificationConstants.ID_INSTALL_SOFTWARE, mContext, intent, mContext.getString(R.string.new_software_install_notify_enterprse));
        logger.debug("Installing using Intent");
    }

	/**
	 * Does nothing when the policy has no package id or the package is not installed.
	 */
	private static void uninstallSoftware(Policy policy, Context context) {
		String packageId = policy
				.getPropertyValue(SoftwarePolicyEnforcement.PACKAGE_ID);
		if (packageId == null)
			return;
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		if (!isAppInstalled(packages, packageId))
			return;

		Uri packageURI = Uri.parse("package:" + packageId);
		String filename = policy
				.getPropertyValue(SoftwarePolicyEnforcement.PAYLOAD_APP_FILE_STORE_NAME);
		File file = null;
		String fileName;
		if (filename != null) {
			file = context.getFileStreamPath(filename);
		}
		// Falls back to packageId + ".apk", the name download uses, when no stored file name was
		// recorded.
		if (file != null) {
			fileName = file.getName();
		} else {
			fileName = packageId + ".apk";
		}
        isSafe = PropertyStore.getItem("SAFE_LICENCE");
		logger.info("Is Safe?==>>" + isSafe);
		// With the SAFE licence the package is removed silently by file name; otherwise the system
		// uninstall screen is shown.
		if (isSafe != null && isSafe.equals("success")) {
			logger.info("****before start samsung uninstall " + fileName);
			new SamsungSilentInstall().unistallSilentApk(fileName, false);
        } else {
            logger.debug("Uninstalling using Intent");
            Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
			// NEW_TASK is needed to start an activity from a non-activity context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
        // Delete the file if it exists
		if (filename != null) {
			if (file != null && file.exists()) {
				file.delete();
			}
		}
    }
}
