/*
 * Static helpers used across the agent: null-tolerant parsing and comparison, checks on email, URL
 * and domain-user formats, Android version and device checks, notification and dialog building, a
 * DNS TXT lookup of a keyed value, certificate-chain checks against the Android CA store, and
 * scheduling of push-message jobs. Most methods stand alone, with a few chains. DNSLookup passes
 * each TXT string to parseEnrollmentURLFromDNSTXTEntry, notify builds through createNotification
 * on releases before API 26, and verifyCertificate hands chains whose leaf is not self-issued to
 * verifyCACertificate. scheduleGcmJob consults three payload-keyed tables for the job id, the
 * network need and the deadline. The static logger is the only state the class holds; other data
 * comes from PropertyStore, LDMSAgent.appContext and system services.
 */
package com.mellalin.ldmsagent.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.util.Patterns;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.R;
import com.mellalin.ldmsagent.beans.VersionComparator;
import com.mellalin.ldmsagent.service.GcmJobService;

import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.xbill.DNS.Cache;
import org.xbill.DNS.DClass;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

public class Utils {

	/**
	 * One logger shared by every static helper below; rejected input is reported here rather than
	 * thrown.
	 */
	private static Logger logger = Logger.getLogger(Utils.class);
	/**
	 * Whitespace-only text counts as empty: "   " trims to length 0 and returns true.
	 */
	public static boolean isNullOrEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}
	/**
	 * Returns false on releases older than API level 11.
	 */
	public static boolean isHoneycombOrNewer() {
		return (android.os.Build.VERSION.SDK_INT >= 11);
	}
	
	/**
	 * Callers can gate enterprise Wi-Fi settings on this, since WifiEnterpriseConfig is only
	 * present from API 18.
	 */
	public static boolean hasWifiEnterpriseConfig() {
		return (android.os.Build.VERSION.SDK_INT >= 18);
	}
	
	/**
	 * Two nulls are equal, and a null never equals a non-null; otherwise String.equals decides.
	 */
	public static boolean nullSafeEquals(String str1, String str2) {
		if (str1 == null) {
			if (str2 == null) {
				return true;
			} else {
				return false;
			}
		} else {
			return str1.equals(str2);
		}
	}

	/**
	 * Uses the same null rules as the String overload, and Long.equals compares values, so two
	 * distinct boxed 5L objects are equal.
	 */
	public static boolean nullSafeEquals(Long l1, Long l2) {
		if (l1 == null) {
			if (l2 == null) {
				return true;
			} else {
				return false;
			}
		} else {
			return l1.equals(l2);
		}
	}

	/**
	 * Returns everything after the first '@', so "a@b@c" gives "b@c". Returns null when there is
	 * no '@' or nothing follows it; a null address throws.
	 */
	public static String getEmailHostname(String emailaddress) {
		int i = emailaddress.indexOf('@');
		if (i == -1) {
			logger.error("Can't split email address, expecting @ :" + emailaddress);
			return null;
		}
		String domain = emailaddress.substring(i+1);
		if (domain.length() == 0) {
			logger.error("Missing hostname portion of email" + emailaddress);
			return null;
		}
		return domain;
	}
	/**
	 * Requires an '@'. Without one, indexOf gives -1 and substring throws
	 * StringIndexOutOfBoundsException; "bob@host" gives "bob".
	 */
	public static String getEmailUsername(String emailaddress) {
		return emailaddress.substring(0, emailaddress.indexOf('@'));
	}
	/**
	 * "1", "true", "t", "yes" and "y" map to true, and "0", "false", "f", "no" and "n" map to
	 * false, letters ignoring case. Anything else, including " yes" with a leading space, yields
	 * defaultval.
	 */
	public static boolean tryParseBoolean(String value, boolean defaultval) {
		if (value == null) {
			return defaultval;
		}
		try {
			if (value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("t") || 
					value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("y")) {
				return true;
			} else if (value.equals("0") || value.equalsIgnoreCase("false") || value.equalsIgnoreCase("f") ||
					value.equalsIgnoreCase("no") || value.equalsIgnoreCase("n")) {
				return false;
			} else {
				return defaultval;
			}
		} catch (Exception  e) {
			return defaultval;
		}
	}
	/**
	 * Unparseable text such as "12a" or "" is swallowed by the catch, so i keeps defaultValue.
	 */
	public static int tryParseInt(String value, int defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		int i=defaultValue;
		try {
			i = Integer.parseInt(value);
		} catch (Exception e) {
			
		}
		return i;
	}
	/**
	 * Parses in the given radix: tryParseInt("ff", 16, -1) gives 255, while "fg" gives -1.
	 */
	public static int tryParseInt(String value, int radix, int defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		int i=defaultValue;
		try {
			i = Integer.parseInt(value, radix);
		} catch (Exception e) {
			
		}
		return i;
	}
	/**
	 * Double.parseDouble tolerates surrounding whitespace, so " 1.5 " parses; "abc" returns
	 * defaultValue.
	 */
	public static double tryParseDouble(String value, double defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		double i=defaultValue;
		try {
			i = Double.parseDouble(value);
		} catch (Exception e) {
			
		}
		return i;
	}
	/**
	 * There is no explicit null check: Long.parseLong(null) throws NumberFormatException, which
	 * the catch turns into defaultValue.
	 */
	public static long tryParseLong(String value, long defaultValue) {
		long i=defaultValue;
		try {
			i = Long.parseLong(value);
		} catch (Exception e) {
			
		}
		return i;
	}
	public static String getIpFromInt(int val) {
		int b[] = {0x000000FF & val, 0x000000FF & (val >> 8), 0x000000FF & (val >> 16), 0x000000FF & (val >> 24) };
		return b[0] + "." + b[1] + "." + b[2] + "." + b[3];
	}
	public static String getWifiIpAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ip = wifiInfo.getIpAddress();
		String address = getIpFromInt(ip);
		if (address.equals("0.0.0.0")) {
			return context.getString(R.string.not_defined);
		} else {
			return getIpFromInt(wifiInfo.getIpAddress());
		}
	}
	/**
	 * A null or empty pattern falls back to "yyyy.MM.dd HH:mm:ss". The default locale and time
	 * zone apply, and an invalid pattern throws IllegalArgumentException.
	 */
	public static String getNowInDateFormat(String pattern) {
		if (pattern == null || pattern.length() == 0) {
			pattern = "yyyy.MM.dd HH:mm:ss";
		}
    	Date date = new Date();
    	SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
    	return dateFormat.format(date.getTime());
    }
    /**
     * Widens each byte to a char with sign extension, so bytes 0x00-0x7F become ASCII and a byte
     * such as 0x80 becomes U+FF80.
     */
    public static String toString(byte[] buffer) {
    	StringBuilder builder = new StringBuilder(buffer.length * 2);
        for (byte b : buffer) {
            builder.append((char)b);
        }
        return builder.toString();
    }
    /**
     * Joins the elements in the set's iteration order, with the delimiter only between them; an
     * empty set gives "" and a null element appears as "null".
     */
    public static String toString(Set<?> collection, String delimiter) {
		StringBuilder ret = new StringBuilder();
		for (Object obj: collection) {
			if (ret.length() > 0) {
				ret.append(delimiter);
			}
			ret.append(obj);
		}
		return ret.toString();
	}
    /**
     * Reads base 36 into a BigInteger and always drops the first byte of its two's-complement
     * form. "zz" is 1295, whose bytes are {0x05, 0x0F}, so {0x0F} is returned; an empty string
     * throws NumberFormatException.
     */
    public static byte[] stringToBytes(String coded){
    	BigInteger big=new BigInteger(coded,36);
    	byte[] unsigned=big.toByteArray();
    	byte[] signed=new byte[unsigned.length-1];
    	System.arraycopy(unsigned, 1, signed, 0, unsigned.length-1);
    	return signed;
    }
   
    /**
     * Pad the byte array with nulls at the end, to change it to 8 bytes
     * @param buffer
     * @return
     */
    public static byte[] byteSizeTo8(byte[] buffer) {
    	// Input longer than 8 bytes is truncated to its first 8, and shorter input is zero-filled:
    	// {1,2} gives {1,2,0,0,0,0,0,0}.
    	byte[] ret = new byte[8];
		for (int i = 0; i < 8; i++) {
			if (i < buffer.length) {
				ret[i] = buffer[i];
			} else {
				ret[i] = 0;
			}
		}
		return ret;
    }
    
    /**
	 * Perform a DNS TXT lookup for the given hostname and return the value stored under the given key
	 * @param hostname
	 * @return
	 */
    public static String DNSLookup(String hostname, String key, DNS wrapper) {
		// Returns "" for a null or empty hostname, when the lookup fails or returns nothing, and
		// when no TXT string carries the key. The first matching string wins.
		int type = Type.TXT;
		if (hostname == null) {
			return "";
		}
		if (hostname.length() == 0) {
			return "";
		}
		
		Record [] records = null;
		try {
			DNS.ILookup lookup = null;
			ExtendedResolver extendedResolver = null;
			// From API 26, the resolvers come from the active network's LinkProperties: one
			// SimpleResolver per DNS server, combined in an ExtendedResolver. If anything fails,
			// extendedResolver stays null and is passed to wrapper.getLookup as null.
			if (android.os.Build.VERSION.SDK_INT >= 26) {

				try {
					ConnectivityManager cm = (ConnectivityManager) LDMSAgent.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
					if (cm != null) {
						LinkProperties link = cm.getLinkProperties(cm.getActiveNetwork());
						if (link != null) {
							List<InetAddress> dnses = link.getDnsServers();
							// The array is empty if the network lists no DNS servers.
							Resolver[] resolvers = new Resolver[dnses.size()];
							for (int i = 0; i < dnses.size(); i++) {
								SimpleResolver resolver = new SimpleResolver();
								resolver.setAddress(dnses.get(i));
								resolvers[i] = resolver;
							}
							logger.debug("Obtained resolvers for Android O+: " + resolvers.length);
							extendedResolver = new ExtendedResolver(resolvers);
						} else {
							logger.error("Unable to get link properties for DNS resolver on Android O+");
						}
					} else {
						logger.error("Unable to get connectivity manager for DNS resolver on Android O+");
					}
				} catch (Exception ex) {
					logger.error("Problem getting DNS info on Android O+", ex);
				}

			}

			lookup = wrapper.getLookup(hostname, type, extendedResolver);
			Cache defaultCache = Lookup.getDefaultCache(DClass.IN);
			
			// Empties the library's default IN-class cache, so a changed TXT record is fetched
			// again rather than answered from an earlier lookup.
			defaultCache.clearCache();
			if (lookup != null) {
				records = lookup.run();
			} else {
				logger.warn("Unable to lookup hostname " + hostname);
			}
		} catch (java.lang.Exception ex) {
			// Exceptions with a null message are not logged; records stays null and the method
			// falls through to return "".
			String message = ex.getMessage();
			if (message != null) {
				logger.error("Error for hostname " + hostname + ": " + message);
			}
		}
		
		if (records != null) {
			for (Record record:records) {
				// The cast relies on the lookup having been requested for Type.TXT. One record can
				// hold several strings, and each is tried as key=value.
				TXTRecord textRecord = (TXTRecord)record;
				List<String> strings = textRecord.getStrings();
				for (String data:strings) {
					String url = parseEnrollmentURLFromDNSTXTEntry(key, data);
					if (url != null && !url.isEmpty()) {
						return url;
					}
				}
				
			}
			// Reached only when records came back but none of their strings carried the key.
			logger.error("Unable to find a record for key " + key + " for hostname " + hostname);					
		} else {
			logger.debug("No records returned for DNS Text for hostname " + hostname);
		}
		return "";		
	}
	/**
	 * If line contains key=xyz, this function returns xyz. An empty string is returned if no match is found
	 * @param key
	 * @param line
	 * @return
	 */
	public final static String parseEnrollmentURLFromDNSTXTEntry(String key, String line) {
		// Splits at the first '=' and compares the trimmed key ignoring case, so "URL = x=y" with
		// key "url" returns "x=y".
		if (line.contains("=")) {
			int index = line.indexOf("=");
			String keyPortion = line.substring(0, index).trim();
			if (keyPortion.equalsIgnoreCase(key)) {
				logger.debug("Found record for key " + key + ", Data:" + line);
				String value = "";
				
				try {
					// index is always below the length here, so "key=" yields "" rather than an
					// exception.
					value = line.substring(index+1).trim();
				} catch (StringIndexOutOfBoundsException ex) {
				}
				return value;
			} else {
				return "";
			}
		} else {
			return "";
		}
	}
	public static boolean isRegistered() {
		// The stored "Registered" item must be exactly "1"; a missing item or any other value
		// counts as not registered.
		String registered = PropertyStore.getItem("Registered");
		if (registered != null && registered.equals("1")) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isGCMAvailable(Context context) {
		return true;
	}

	/**
	 * Check if ISafe has passed licencing
	 * @return
	 */
	public static boolean isSAFECompatible() {
		// Only the exact stored value "success" passes; null or any other text gives false.
		String licence = PropertyStore.getItem("SAFE_LICENCE");
		if (licence != null) {
			if (licence.equals("success")) {
				return true;
			}
		}
		return false;
	}
	
	public static void clearApplicationData() {
		// The app's data directory is taken to be the parent of its cache directory. Each entry
		// except "lib" is deleted recursively, and every deletion is logged.
		File cache = LDMSAgent.appContext.getCacheDir();
		File appDir = new File(cache.getParent());
		if(appDir.exists()){
		String[] children = appDir.list();
		for(String s : children){
		if(!s.equals("lib")){
		deleteDir(new File(appDir, s));
		Log.i("TAG", "**************** File /data/data/APP_PACKAGE/" + s + " DELETED *******************");
		}
		}
		}
		}
	
	/**
	 * Depth-first, because File.delete only removes empty directories. It stops at the first child
	 * that fails and returns false, leaving the rest in place; a plain file skips the loop and is
	 * deleted directly.
	 */
	public static boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		// The directory is now empty so delete it
		return dir.delete();
	}
	
	/**
	 * Orders null after any non-null string, so compareStrings(null, "a") is 1 and a sort using it
	 * places nulls last.
	 */
	public static int compareStrings(String str1, String str2) {
		if (str1 == null && str2 == null) {
			return 0;
		} else if (str1 == null) {
			return 1;
		} else if (str2 == null) {
			return -1;
		} else {
			return str1.compareTo(str2);
		}
	}
	/**
	 * check if domain and user are correctly formatted, with a backslash inbetween
	 * @param domainuser
	 * @return
	 */
	public static boolean isCorrectDomainUserFormat(String domainuser) {
		// Empty input is accepted. Otherwise both sides of the first backslash must be non-empty:
		// "CORP\bob" passes, while "\bob" and "CORP\" fail.
		if (domainuser.length() == 0) {
			return true;
		}
		//check for backslash
		if (domainuser.contains("\\")) {
			// The regex "\\\\" matches one literal backslash. split drops trailing empty strings,
			// so "CORP\" yields a single part and is rejected at the else branch below.
			String[] parts = domainuser.split("\\\\");// \ is escape character
			if (parts.length > 1) {
				String domain = parts[0];
				String username = parts[1];
				
				if (domain.length() > 0 && username.length() > 0) {
					return true;
				} else {
					logger.error("Domain and user incorrectly specified: " + domainuser);
					return false;
				}
			} else {
				logger.error("Domain and user incorrect after backslash separation: " + domainuser);
				return false;
			}
		} else {
			logger.error("Domain and user missing backslash separator: " + domainuser);
			return false;
		}
	}

	/**
	 * check if the given email address is valid
	 * @param emailAddr
	 * @return true if address is valid
	 */
	public static boolean isValidEmail(String emailAddr) {
		String regularExpression = "^[a-zA-Z0-9_\\-\\+]+(\\.[a-zA-Z0-9_\\-]+)*@[a-zA-Z0-9\\-]+(\\.[a-zA-Z0-9]+)*(\\.[a-zA-Z]{2,})$";
		boolean valid = emailAddr.matches(regularExpression);
		if (valid == false) {
			logger.error("Email address is invalid:" + emailAddr);
		}
		return valid;
	}

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Check if the device has Google Play Services installed
	 * @param context
	 * @return
	 */
	public static boolean isGooglePlayServicesAvailable(Context context) {
		// Any status other than SUCCESS, such as missing, outdated or disabled, yields false.
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}
	
	public static boolean isPackageInstalled(Context context, String packagename) {
		if (packagename == null || packagename.length() == 0) {
			return false;
		}
		PackageManager pm = context.getPackageManager();
		if (pm == null) {
			return false;
		}
		// getPackageInfo throws NameNotFoundException for an absent package, and the catch maps
		// that to false.
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Check if the given string is an URL
	 * 
	 * @param url
	 * @return
	 */
	public static boolean isValidUrl(String url) {
		// Uses the platform's WEB_URL pattern; a null url throws rather than returning false.
		boolean valid = Patterns.WEB_URL.matcher(url).matches();
		if (!valid) {
			logger.error("URL is not valid:" + url);
		}
		return valid;
	}
	/**
	 * Make the first letter uppercase
	 * 
	 * @param string
	 * @return
	 */
	public static String capitalize(final String string) {
	    // Changes only the first character: "hello" gives "Hello", and null or "" gives "".
	    if (string == null || string.length() == 0) return "";
	    char first = string.charAt(0);
	    if (Character.isUpperCase(first)) {
	        return string;
	    } else {
	        return Character.toUpperCase(first) + string.substring(1);
	    }
	}
	public static Notification createNotification(Context context, int iconResourceId, CharSequence title, long when, String message, PendingIntent intent) {
		// On API 15 and below the support NotificationCompat builder is used, and above that the
		// framework Notification.Builder; both get the same fields.
		if (Build.VERSION.SDK_INT <= 15) {
			Notification notification =        
			new NotificationCompat.Builder(context)
				.setContentIntent(intent)
				.setContentTitle(title)
				.setContentText(message)
				.setSmallIcon(iconResourceId)
				.setWhen(when)
				.build();
			
			return notification;
		} else {
			Notification notification =        
			new Notification.Builder(context)
					.setContentIntent(intent)
					.setContentTitle(title)
					.setContentText(message)
					.setSmallIcon(iconResourceId)
					.setWhen(when)
					.build();
			
			return notification;
		}
	}
	/**
	 * Build a notification without content text
	 */
	public static Notification createNotification(Context context, int iconResourceId, CharSequence title, long when, PendingIntent intent) {
		// Same split by API level as the overload above, but without content text.
		if (Build.VERSION.SDK_INT <= 15) {
			Notification notification =        
			new NotificationCompat.Builder(context)
				.setContentIntent(intent)
				.setContentTitle(title)
				.setSmallIcon(iconResourceId)
				.setWhen(when)
				.build();
			
			return notification;
		} else {
			Notification notification =        
			new Notification.Builder(context)
					.setContentIntent(intent)
					.setContentTitle(title)
					.setSmallIcon(iconResourceId)
					.setWhen(when)
					.build();
			
			return notification;
		}
	}
	
	 public static void notify(Context context, Intent intent, CharSequence title, String text, int notificationId) {
		// Does nothing when the context or the NotificationManager is null. On API 26 and above it
		// posts to the "notification_channel_high_importance" channel, which the platform requires
		// to exist already for the notification to show.
		if (context != null) {
			NotificationManager notificationManager =
			        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				if (Build.VERSION.SDK_INT >= 26) {
					Notification.Builder mBuilder = new Notification.Builder(context, "notification_channel_high_importance")
							.setSmallIcon(LDMSAgent.getNotificationIcon())
							.setContentTitle(title)
							.setContentText(text)
							.setAutoCancel(true);

					TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
					// A tap opens the intent on top of a back stack built from the target
					// activity's declared parents.
					stackBuilder.addNextIntentWithParentStack(intent);
					// Request code 0 with FLAG_UPDATE_CURRENT means later calls reuse the same
					// PendingIntent and replace its extras.
					PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
							PendingIntent.FLAG_UPDATE_CURRENT);
					mBuilder.setContentIntent(resultPendingIntent);
					notificationManager.notify(notificationId, mBuilder.build());
				} else {
					PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
					Notification notification = Utils.createNotification(context, LDMSAgent.getNotificationIcon(), title, System.currentTimeMillis(), text, pIntent);
					// This plain assignment replaces any flags the builder set. Maximum priority
					// is applied only above API 15.
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					if (Build.VERSION.SDK_INT > 15) {
						notification.priority = Notification.PRIORITY_MAX;
					}
					notificationManager.notify(notificationId, notification);
				}
			}
		}
	}
	/**
	 * Show message to user in a popup
	 * @param context
	 * @param message
	 */
	 public static void showErrorMessage(Context context, String message) {
		// Needs an Activity context and the UI thread to show the dialog; the message is also
		// logged at error level.
		logger.error("User presented with popup:" + message);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.error));
		builder.setMessage(message);
		builder.setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            }
        });
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	 public static void showInfoMessage(Context context, String message) {
		logger.info("User presented with popup:" + message);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.information));
		builder.setMessage(message);
		builder.setNegativeButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            }
        });
		AlertDialog dialog = builder.create();
		dialog.show();
	}


	public static void showPermissionRequestDialog(final Activity activity, final int messageId, final DialogInterface.OnClickListener onClickListener){
		// Posted through runOnUiThread, so it can be called from a background thread. The OK
		// button hands control to the caller's listener.
		activity.runOnUiThread(new Runnable() {
			public void run() {

				AlertDialog dialog = new AlertDialog.Builder(activity)
						.setTitle(activity.getString(R.string.permission_request_tile))
						.setMessage(messageId)
						.setPositiveButton(R.string.ok, onClickListener)
						.create();
				dialog.show();
			}
		});
	}

	public static void showPermissionFailureDialog(final Activity activity, final int messageId, final boolean exits){
		// Shown directly, unlike the request dialog above, so it must be called on the UI thread.
		// With exits true, OK finishes the activity and then sends the user to the home screen.
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.permission_request_failed))
				.setMessage(messageId)
				.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if(exits) {
							activity.finish();
							exitApplication(activity);
						}
					}
				})
				.create();
		dialog.show();
	}

	public static boolean userGrantedPermission(@NonNull int[] grantResults) {
		// Only a single-permission result counts: an array of two granted results returns false.
		return (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Brings the home screen forward in a new task; the process itself keeps running.
	 */
	public static void exitApplication(Activity activity) {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_HOME);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(i);
	}

	/**
	 * Both checks read the oemMode string resource, so a value other than "stock" or "samsung"
	 * makes both return false.
	 */
	public static class OEMMode {
		public static boolean isOEMStock(Context context) {
			return context.getString(R.string.oemMode).equals("stock");
		}

		public static boolean isOEMSamsung(Context context) {
			return context.getString(R.string.oemMode).equals("samsung");
		}
	}

	public static boolean useDefaultSSLFactory(String uri) {
		// EMDK-capable devices never use the default factory. Other devices use it when
		// VersionComparator finds the release string at least "4.4".
		if(isEMDKSupport())
			return false;
		else {
			String osVersionAsString = android.os.Build.VERSION.RELEASE;
			return VersionComparator.isGreaterOrEqual(osVersionAsString, "4.4");
		}
	}

	public static boolean isEMDKSupport() {
		String manufacturer = android.os.Build.MANUFACTURER;
		String model = android.os.Build.MODEL;
		// True only when the manufacturer string matches exactly and the model name contains one
		// of the six listed codes.
		if (!manufacturer.equals("Motorola Solutions") || !(model.contains("MC40") || model.contains("TC55") || model.contains("MC32")
				|| model.contains("MC67") || model.contains("TC70") || model.contains("TC75"))) {
			return false;
		}
		return true;
	}

	/*
	* Certificate pinning custom handling
	* */
	public static boolean verifyCertificate(X509Certificate[] chain) {
		// Only the leaf, chain[0], picks the route: issuer equal to subject is treated as
		// self-signed and matched against user-installed store entries, and anything else goes to
		// verifyCACertificate. An empty chain throws ArrayIndexOutOfBoundsException.
		X509Certificate cert = chain[0];

		String certIssuer = cert.getIssuerX500Principal().getName();
		String certSubject = cert.getSubjectX500Principal().getName();

		if(certIssuer == null || certSubject == null)
			return false;

		if(!certIssuer.equals(certSubject))
			return verifyCACertificate(chain);

		try {
			cert.checkValidity();
			// "AndroidCAStore" is the platform keystore of trusted CAs. Its aliases starting with
			// "system:" are preinstalled, and the others are user-added.
			KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
			keyStore.load(null, null);
			Enumeration<String> aliases = keyStore.aliases();
			String alias = "";
			while (aliases.hasMoreElements()) {
				alias = aliases.nextElement();

				// Self-signed certificates are only matched against user-installed entries
				if(alias.startsWith("system:"))
					continue;

				X509Certificate systemCert = (X509Certificate)keyStore.getCertificate(alias);
				certIssuer = systemCert.getIssuerX500Principal().getName();
				certSubject = cert.getSubjectX500Principal().getName();


				// An entry matches when its issuer name equals the leaf's subject and its public
				// key equals the leaf's. Either verify call throws on a bad signature, and the
				// catch turns that into false.
				if(certIssuer.equals(certSubject) && systemCert.getPublicKey().equals(cert.getPublicKey())) {
					systemCert.verify(cert.getPublicKey());
					cert.verify(systemCert.getPublicKey());
					return true;
				}
			}
		} catch (Exception e) {

		}

		// Reached when no user entry matched, or when any step threw, such as an expired leaf or a
		// keystore load error.
		return false;
	}

	/**
	 * Walks up from the leaf. Each certificate must be within its validity period, and if a system
	 * CA's subject equals its issuer and that CA signed it, the chain is accepted. For [leaf,
	 * intermediate], where the intermediate's issuer is a system CA, i=0 finds no store match but
	 * the intermediate is a CA and verifies the leaf; i=1 then matches in the store and returns
	 * true.
	 */
	private static boolean verifyCACertificate(X509Certificate[] chain) {
		try {

			KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
			keyStore.load(null, null);

			for (int i = 0; i < chain.length; i++) {

				X509Certificate x509Certificate = chain[i];
				x509Certificate.checkValidity();
				X500Principal issuer = x509Certificate.getIssuerX500Principal();

				Enumeration<String> aliases = keyStore.aliases();
				String alias = "";

				while (aliases.hasMoreElements()) {
					alias = aliases.nextElement();

					if(!alias.startsWith("system:"))
						continue;

					X509Certificate caCert = (X509Certificate)keyStore.getCertificate(alias);

					if(caCert.getSubjectX500Principal().equals(issuer)) {
						caCert.checkValidity();
						x509Certificate.verify(caCert.getPublicKey());
						return true;
					}
				}

				// Each link must be issued and signed by the next certificate in the chain, a CA
				if (i + 1 >= chain.length)
					return false;
				X509Certificate next = chain[i + 1];
				// getBasicConstraints returns -1 for a certificate that is not a CA, so such a
				// link is rejected.
				if (!next.getSubjectX500Principal().equals(issuer) || next.getBasicConstraints() < 0)
					return false;
				x509Certificate.verify(next.getPublicKey());
			}
		} catch (Exception e) {
			// Any expiry or signature failure lands here and ends in false.
			e.printStackTrace();
		}
		return false;
	}

	@TargetApi(Build.VERSION_CODES.N)
	public static void scheduleGcmJob(Context context, Bundle gcmData)
	{
		// The "payload" string is the message type. The three helpers below compare it, ignoring
		// case, against a fixed set of commands.
		String jsonPayLoadStr = gcmData.getString("payload");

		if (jsonPayLoadStr == null)
		{
			logger.error("Cannot start job without a message string");
			return;
		}

		// Types sharing an id block each other while one is pending: UNENROLL, WIPE and REBOOT
		// share 3, the three SYNC types share 6, and unknown types all share 0.
		int jobCategory = messageTypeToJobCategory(jsonPayLoadStr);

		// First look through all jobs to ensure we're not adding a job that is already pending
		JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
		// Only pending jobs are checked. A pending job with the same id makes this message be
		// dropped with a warning rather than queued behind it.
		List<JobInfo> jobs = jobScheduler.getAllPendingJobs();
		for(JobInfo job : jobs) {
			if(job.getId() == jobCategory) {
				logger.warn("Unable to start job because another is currently in progress: " + jsonPayLoadStr);
				return;
			}
		}

		// Add communication params to job persistent bundle
		ComponentName componentName = new ComponentName(context, GcmJobService.class);
		JobInfo.Builder builder = new JobInfo.Builder(jobCategory, componentName);
		PersistableBundle persistableBundle = new PersistableBundle();
		// Only String, Integer and Long values are copied into the PersistableBundle; any other
		// type is logged and left out of the job's extras.
		Set<String> keys = gcmData.keySet();
		for (String key : keys) {
			Object value = gcmData.get(key);
			if(value instanceof String)
				persistableBundle.putString(key, (String)value);
			else if(value instanceof Integer)
				persistableBundle.putInt(key, (int)value);
			else if(value instanceof Long)
				persistableBundle.putLong(key, (long)value);
			else
				logger.warn(String.format("Unable to copy over key %s for object of type %s", key, value.getClass().toString()));
		}
		builder.setExtras(persistableBundle);

		// Make job persist across reboots
		builder.setPersisted(true);

		// Determine if job needs network access
		if(messageRequiresNetwork(jsonPayLoadStr))
			builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		else {
			// Jobs that need no network get a 5-minute (300000 ms) override deadline, so they
			// still run when no other constraint triggers them.
			builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);

			// Ensure offline messages actually run even though network is not required
			builder.setOverrideDeadline(1000*60*5); //5 mins

		}

		// Urgent types override any earlier deadline. LOCK first gets 5 minutes as a job without
		// network, then this replaces it with 5000 ms.
		if(needItNow(jsonPayLoadStr))
			builder.setOverrideDeadline(1000*5); //Run in 5 seconds


		// A RESULT_FAILURE is only logged, and nothing retries the job.
		if(jobScheduler.schedule(builder.build()) == JobScheduler.RESULT_FAILURE) {
			logger.error("Unable to schedule job!");
		}
	}

	// Maps a message type to the job id used for scheduling
	private static int messageTypeToJobCategory(String payload)
	{
		// Maps UNLOCK to 1 and LOCK to 2, shares ids within the removal and sync groups, and sends
		// anything unrecognized to 0.
		if(payload.equalsIgnoreCase("UNLOCK"))
			return 1;
		else if(payload.equalsIgnoreCase("LOCK"))
			return 2;
		else if(payload.equalsIgnoreCase("UNENROLL"))
			return 3;
		else if(payload.equalsIgnoreCase("WIPE"))
			return 3;
		else if(payload.equalsIgnoreCase("REBOOT"))
			return 3;
		else if(payload.equalsIgnoreCase("SYNC_ALL"))
			return 6;
		else if(payload.equalsIgnoreCase("SYNC_HARDWARE"))
			return 6;
		else if(payload.equalsIgnoreCase("SYNC_HARDWARE_SOFTWARE"))
			return 6;
		else
			return 0;
	}

	private static boolean messageRequiresNetwork(String payload)
	{
		// Only LOCK, UNENROLL, WIPE and REBOOT run without network; an unrecognized payload
		// defaults to needing it.
		if(payload.equalsIgnoreCase("UNLOCK"))
			return true;
		else if(payload.equalsIgnoreCase("LOCK"))
			return false;
		else if(payload.equalsIgnoreCase("UNENROLL"))
			return false;
		else if(payload.equalsIgnoreCase("WIPE"))
			return false;
		else if(payload.equalsIgnoreCase("REBOOT"))
			return false;
		else if(payload.equalsIgnoreCase("SYNC_ALL"))
			return true;
		else if(payload.equalsIgnoreCase("SYNC_HARDWARE"))
			return true;
		else if(payload.equalsIgnoreCase("SYNC_HARDWARE_SOFTWARE"))
			return true;
		else
			return true;
	}

	private static boolean needItNow(String payload)
	{
		// LOCK, UNENROLL, WIPE, REBOOT and any unrecognized payload get the 5-second deadline.
		// UNLOCK and the SYNC types are left to the scheduler's timing.
		if(payload.equalsIgnoreCase("UNLOCK"))
			return false;
		else if(payload.equalsIgnoreCase("LOCK"))
			return true;
		else if(payload.equalsIgnoreCase("UNENROLL"))
			return true;
		else if(payload.equalsIgnoreCase("WIPE"))
			return true;
		else if(payload.equalsIgnoreCase("REBOOT"))
			return true;
		else if(payload.equalsIgnoreCase("SYNC_ALL"))
			return false;
		else if(payload.equalsIgnoreCase("SYNC_HARDWARE"))
			return false;
		else if(payload.equalsIgnoreCase("SYNC_HARDWARE_SOFTWARE"))
			return false;
		else
			return true;
	}

	public static long getSentTime(Bundle bundle)
	{
		// Reads the push message's "google.sent_time" entry; -1 means the bundle had no such key.
		if(bundle.containsKey("google.sent_time"))
			return bundle.getLong("google.sent_time");

		return -1;
	}
}
