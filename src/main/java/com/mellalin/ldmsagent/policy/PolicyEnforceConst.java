/*
 * Holds the property keys used to read application, network and device restriction settings from
 * policy beans. Keys containing %d are templates filled by String.format with an index. Each has a
 * matching count key whose value bounds that index. PasscodePolicyEnforcement reads
 * APP_RESTRICT_SETTINGS from the application restriction policy to decide whether the user must
 * open the settings app.
 */
package com.mellalin.ldmsagent.policy;

/**
 * Holds only static String constants, so the class is used by name and never needs an instance.
 */
public class PolicyEnforceConst {


    /**
     * The count key gives how many indexed package entries follow. Index i fills the %d in the
     * next key.
     */
    public static final String APP_RESTRICT_BLACKLIST_COUNT = "policy.app.blacklist.count";
    /**
     * Formatting with index 0 gives "policy.app.blacklist.0.package".
     */
    public static final String APP_RESTRICT_BLACKLIST_PACKAGE = "policy.app.blacklist.%d.package";
    public static final String APP_RESTRICT_KIOSKMODE_WHITELIST_COUNT = "policy.app.kioskmode.whitelist.count";
    public static final String APP_RESTRICT_KIOSKMODE_WHITELIST_PACKAGE = "policy.app.kioskmode.whitelist.%d.package";

    /**
     * Several key strings differ from their constant names, such as "safari" and "utube" here.
     * Code or data that searches by key must use the literal string.
     */
    public static final String APP_RESTRICT_BROWSER = "policy.app.safari";
    public static final String APP_RESTRICT_YOUTUBE = "policy.app.utube";
    public static final String APP_RESTRICT_CAMERA = "policy.app.camera";
    public static final String APP_RESTRICT_BLUETOOTH = "policy.app.bluetooth";
    public static final String APP_RESTRICT_VOICE_DIALING = "policy.app.voicedialing";
    /**
     * Read by PasscodePolicyEnforcement. A value of "true" in any case, or no value, means
     * settings access is allowed.
     */
    public static final String APP_RESTRICT_SETTINGS = "policy.app.settings";
    public static final String APP_RESTRICT_KIOSK_MODE = "policy.app.kioskmode";
    public static final String APP_RESTRICT_KIOSK_PACKAGE = "policy.app.kioskpackagename";
    public static final String APP_RESTRICT_UNINSTALL = "policy.app.uninstall";
    public static final String APP_RESTRICT_INSTALL = "policy.app.install";
    public static final String APP_RESTRICT_PLAY_STORE = "policy.app.playstore";

    /**
     * The permission control count bounds the index used in the package and per-package keys
     * below.
     */
    public static final String APP_RESTRICT_PERMISSION_CONTROL_COUNT = "policy.app.permission.control.count";
    public static final String APP_RESTRICT_PERMISSION_CONTROL_PACKAGE = "policy.app.permission.control.%d.package";
    /**
     * Each controlled entry has its own count under index %d.
     */
    public static final String APP_RESTRICT_PERMISSION_CONTROL_BLACKLIST_COUNT = "policy.app.permission.control.list.%d.count";
    /**
     * Takes two indexes in order: the entry index first, then the name index within that entry's
     * list. Formatting with 2 and 0 gives "policy.app.permission.control.list.2.name.0".
     */
    public static final String APP_RESTRICT_PERMISSION_CONTROL_BLACKLIST_NAME = "policy.app.permission.control.list.%d.name.%d";

    /**
     * These four keys share the entry index with the package key, so index 1 reads the install,
     * force stop, notification and widget flags for the package at index 1.
     */
    public static final String APP_RESTRICT_PERMISSION_CONTROL_INSTALL = "policy.app.permission.control.%d.install";
    public static final String APP_RESTRICT_PERMISSION_CONTROL_FORCESTOP = "policy.app.permission.control.%d.forcestop";
    public static final String APP_RESTRICT_PERMISSION_CONTROL_NOTIFICATION = "policy.app.permission.control.%d.notification";
    public static final String APP_RESTRICT_PERMISSION_CONTROL_WIDGET = "policy.app.permission.control.%d.widget";
    /**
     * The device permission count bounds the %d used in the requested-name key.
     */
    public static final String APP_RESTRICT_PERMISSION_DEVICE_COUNT = "policy.app.permission.device.count";
    public static final String APP_RESTRICT_PERMISSION_DEVICE_REQUESTED = "policy.app.permission.device.%d.name";

    /**
     * Category keys live under the "allow" prefix, unlike the restrict keys above them.
     */
    public static final String CAT_RESTRICT_WEB = "policy.app.allow.category.web";
    public static final String CAT_RESTRICT_VIDEO = "policy.app.allow.category.video";
    public static final String CAT_RESTRICT_AUDIO = "policy.app.allow.category.audio";
    public static final String CAT_RESTRICT_MAIL = "policy.app.allow.category.mail";


    /**
     * The network rule keys use the "policy.network" prefix rather than "policy.app".
     */
    public static final String POLICY_NETWORK_URL = "policy.network.url.filtering.rule";
    public static final String POLICY_NETWORK_REROUTE = "policy.network.redirect.rule";
    public static final String POLICY_NETWORK_EXCEPTION = "policy.network.redirect.exception.rule";
    public static final String POLICY_NETWORK_DENY = "policy.network.deny.rule";
    public static final String POLICY_NETWORK_ALLOW = "policy.network.allow.rule";
    /**
     * This key has the "client.admin" prefix and sits outside the "policy" namespace, unlike every
     * other key here.
     */
    public static final String APP_RESTRICT_CLIENT_OVERRIDE = "client.admin.password";

    /**
     * The constant name and the key both use "samsungsafe" as they stand.
     */
    public static final String APP_SAMSUNG_SAFE_REST_CHK = "policy.app.samsungsafe.restrictions.chk";

    /**
     * The "dom" keys from here to the settings key share the "policy.app.dom." prefix, followed by
     * the restriction name.
     */
    public static final String APP_DOM_RESTRICT_ENSUREVERIFYAPPS = "policy.app.dom.ensureverifyapps";
    public static final String APP_DOM_RESTRICT_FUN = "policy.app.dom.fun";
    public static final String APP_DOM_RESTRICT_CREATEWINDOWS = "policy.app.dom.createwindows";
    public static final String APP_DOM_RESTRICT_MICROPHONE = "policy.app.dom.microphone";
    public static final String APP_DOM_RESTRICT_NETWORKRESET = "policy.app.dom.networkreset";
    public static final String APP_DOM_RESTRICT_NFC = "policy.app.dom.nfc";

    public static final String APP_DOM_RESTRICT_APPSCONTROL = "policy.app.dom.appscontrol";
    public static final String APP_DOM_RESTRICT_INSTALL = "policy.app.dom.install";

    public static final String APP_DOM_RESTRICT_UNINSTALLAPPS = "policy.app.dom.uninstallapps";
    public static final String APP_DOM_RESTRICT_USB = "policy.app.dom.usb";
    public static final String APP_DOM_RESTRICT_USB_DEBUG = "policy.app.dom.usb.debug";
    public static final String APP_DOM_RESTRICT_ADJUSTVOLUME = "policy.app.dom.adjustvolume";
    public static final String APP_DOM_RESTRICT_MOUNTPHYSICALMEDIA = "policy.app.dom.mountphysicalmedia";
    public static final String APP_DOM_RESTRICT_BLUETOOTH = "policy.app.dom.bluetooth";
    public static final String APP_DOM_RESTRICT_CAMERA = "policy.app.dom.camera";

    public static final String APP_DOM_RESTRICT_SCREENCAPTURE = "policy.app.dom.screencapture";
    public static final String APP_DOM_RESTRICT_INSTALLUNKNOWNSOURCES = "policy.app.dom.installunknownsources";
    public static final String APP_DOM_RESTRICT_MODIFYACCOUNTS = "policy.app.dom.modifyaccounts";

    public static final String APP_DOM_RESTRICT_CONFIGCELLBROADCASTS = "policy.app.dom.configcellbroadcasts";
    public static final String APP_DOM_RESTRICT_CONFIGMOBILENETWORKS = "policy.app.dom.configmobilenetworks";
    public static final String APP_DOM_RESTRICT_CONFIGWIFI = "policy.app.dom.configwifi";
    public static final String APP_DOM_RESTRICT_CONFIGCREDENTIALS = "policy.app.dom.configcredentials";

    public static final String APP_DOM_RESTRICT_CONFIGVPN = "policy.app.dom.configvpn";
    public static final String APP_DOM_RESTRICT_SHARELOCATION = "policy.app.dom.sharelocation";
    public static final String APP_DOM_RESTRICT_SMS = "policy.app.dom.sms";

    public static final String APP_DOM_RESTRICT_TETHERING = "policy.app.dom.tethering";
    public static final String APP_DOM_RESTRICT_ADDUSER = "policy.app.dom.adduser";
    public static final String APP_DOM_RESTRICT_REMOVEUSER = "policy.app.dom.removeuser";

    public static final String APP_DOM_RESTRICT_FACTORYRESET = "policy.app.dom.factoryreset";
    public static final String APP_DOM_RESTRICT_OUTGOINGCALLS = "policy.app.dom.outgoingcalls";
    public static final String APP_DOM_RESTRICT_SAFEBOOT = "policy.app.dom.safeboot";
    public static final String APP_DOM_RESTRICT_SETTING = "policy.app.dom.settings";
    /**
     * Declared among the "dom" keys but uses the "policy.app.disk" prefix.
     */
    public static final String APP_DISK_ENCRYPTION = "policy.app.disk.encryption";

    /**
     * The "afw" keys reuse many restriction names from the "dom" group under the "policy.app.afw."
     * prefix. A restriction present in both groups has two separate keys.
     */
    public static final String APP_AFW_RESTRICT_ENSUREVERIFYAPPS = "policy.app.afw.ensureverifyapps";

    public static final String APP_AFW_RESTRICT_APPSCONTROL = "policy.app.afw.appscontrol";
    public static final String APP_AFW_RESTRICT_INSTALL = "policy.app.afw.install";

    public static final String APP_AFW_RESTRICT_UNINSTALLAPPS = "policy.app.afw.uninstallapps";
    /**
     * Here the key spells "usbdebug" as one word, while the "dom" group uses "usb.debug".
     */
    public static final String APP_AFW_RESTRICT_USBDEBUG = "policy.app.afw.usbdebug";

    public static final String APP_AFW_RESTRICT_SHARELOCATION = "policy.app.afw.sharelocation";
    public static final String APP_AFW_RESTRICT_SCREENCAPTURE = "policy.app.afw.screencapture";
    public static final String APP_AFW_RESTRICT_INSTALLUNKNOWNSOURCES = "policy.app.afw.installunknownsources";
    public static final String APP_AFW_RESTRICT_MODIFYACCOUNTS = "policy.app.afw.modifyaccounts";

    /**
     * The cross-profile copy and paste key exists only in the "afw" group.
     */
    public static final String APP_AFW_RESTRICT_CROSSPROFILE_COPYPASTE = "policy.app.afw.crossprofilecopypaste";
    public static final String APP_AFW_RESTRICT_CAMERA = "policy.app.afw.camera";
    public static final String APP_AFW_RESTRICT_NFC = "policy.app.afw.nfc";
    public static final String APP_AFW_RESTRICT_CONFIGCREDENTIALS = "policy.app.afw.configcredentials";
    public static final String APP_AFW_RESTRICT_CONFIGVPN = "policy.app.afw.configvpn";

}
