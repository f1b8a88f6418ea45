/*
 * Tests the usage-tracking path on the Robolectric host. Calls come from an in-memory SQLite
 * provider registered under the call-log authority, mobile byte counters from ShadowTrafficStats,
 * and texts from the store or a broadcast SMS. Readings are taken against the values at the start
 * of the usage period, which begins when the store is first read or the monitor first obtained.
 * Each test therefore fixes its starting values before that call. setUp clears APIFactory's cached
 * instances and registers a new provider, so every test starts a fresh period; tearDown destroys
 * any tracker a test started.
 */
package com.mellalin.ldmsagent.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.Telephony;

import com.mellalin.ldmsagent.api.APIFactory;
import com.mellalin.ldmsagent.api.interfaces.IResourceUsageMonitorAPI;
import com.mellalin.ldmsagent.api.interfaces.IPolicyAPI;
import com.mellalin.ldmsagent.api.interfaces.IResourceUsageTrackerStoreAPI;
import com.mellalin.ldmsagent.beans.AndroidPolicies;
import com.mellalin.ldmsagent.beans.Policy;
import com.mellalin.ldmsagent.beans.TextMessage;
import com.mellalin.ldmsagent.beans.Usage;
import com.mellalin.ldmsagent.sms.intercept.android.SMSInterceptService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTrafficStats;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ResourceUsageTrackerTest {
    /** The system's call log, which the host lacks: calls in an SQLite table. */
    public static class CallLogProvider extends ContentProvider {
        private SQLiteDatabase db;

        @Override public boolean onCreate() {
            // create(null) opens an in-memory database, so each provider instance starts with an
            // empty table.
            db = SQLiteDatabase.create(null);
            // The column names are the CallLog.Calls ones (number, type, name, numbertype,
            // duration, date), which addCall fills through the same constants.
            db.execSQL("create table calls (number text, type integer, name text, numbertype integer, duration integer, date integer)");
            return true;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection, arguments and order pass straight to SQLite, so the tracker's
            // filters run as real SQL; the URI is not looked at.
            return db.query("calls", projection, selection, args, null, null, order);
        }
        @Override public Uri insert(Uri uri, ContentValues values) { db.insert("calls", null, values); return uri; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * delete and update change nothing and report 0 rows.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private ServiceController<ServiceResourceUsageTracker> tracker;

    @Before
    public void setUp() throws Exception {
        // APIFactory keeps its instances in statics, which outlive the previous test's application.
        for (String name : new String[] {"resourceUsageTrackerStoreApi", "resourceUsageMonitorApi"}) {
            // The fields are private statics, so reflection sets them to null; the next getter
            // then builds new instances for this test's application.
            Field field = APIFactory.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // A new provider for each test, so calls to CallLog.Calls.CONTENT_URI through the
        // ContentResolver reach an empty table.
        Robolectric.buildContentProvider(CallLogProvider.class).create(CallLog.AUTHORITY);
    }

    @After
    public void tearDown() {
        // Only the first test sets tracker; destroying it ends that service before the next test
        // runs.
        if (tracker != null) tracker.destroy();
    }

    /**
     * Only type, duration and date are filled, the columns the counts here depend on.
     */
    private static void addCall(int type, int seconds, long date) {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.TYPE, type);
        call.put(CallLog.Calls.DURATION, seconds);
        call.put(CallLog.Calls.DATE, date);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
    }

    @Test
    public void trackerQueryStoresDataCallAndTextUsageWithTheDefaultPlan() throws Exception {
        IResourceUsageTrackerStoreAPI store = APIFactory.getResourceUsageTrackerStoreAPI();
        // Starting counters: 1000 bytes sent and 2000 received.
        ShadowTrafficStats.setMobileTxBytes(1000);
        ShadowTrafficStats.setMobileRxBytes(2000);
        store.getResourceUsage(); // the usage period begins at these counters
        long now = System.currentTimeMillis();
        addCall(CallLog.Calls.OUTGOING_TYPE, 90, now);
        addCall(CallLog.Calls.OUTGOING_TYPE, 45, now);
        addCall(CallLog.Calls.INCOMING_TYPE, 150, now);
        addCall(CallLog.Calls.OUTGOING_TYPE, 600, 0); // before the period
        // The message built with false counts toward textCharactersSent, 5 for "hello"; the one
        // dated 0 falls before the period.
        store.saveTextMessage(new TextMessage(now, "hello", false, "5550100"));
        store.saveTextMessage(new TextMessage(0, "too old", false, "5550100"));
        // Later counters give deltas of 1500 − 1000 = 500 sent and 2600 − 2000 = 600 received.
        ShadowTrafficStats.setMobileTxBytes(1500);
        ShadowTrafficStats.setMobileRxBytes(2600);

        tracker = Robolectric.buildService(ServiceResourceUsageTracker.class).create().startCommand(0, 1);
        // the tracker's timer hands the query to the main looper
        Usage usage = store.getResourceUsage();
        // Up to 250 rounds of 20 ms. Each sleep lets the timer fire, each idle runs what it posted
        // to the main looper, and the loop stops once a query has stored a nonzero dataBytesSent.
        for (int i = 0; i < 250 && usage.dataBytesSent == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            usage = store.getResourceUsage();
        }

        // With no carrier plan policy, the default plan's query period is 60 minutes.
        assertEquals(60, store.getPlanInformation().getQueryPeriodMinutes());
        assertEquals(500, usage.dataBytesSent);
        assertEquals(600, usage.dataBytesReceived);
        assertEquals(2, usage.voiceMinutesOutgoing); // 135 s
        // Incoming 150 s also gives 2, so both 2.25 and 2.5 minutes yield 2; the 600 s call dated
        // 0 adds nothing to outgoing.
        assertEquals(2, usage.voiceMinutesIncoming);
        assertEquals(5, usage.textCharactersSent);
        // The only stored message counts as sent, so nothing is received.
        assertEquals(0, usage.textCharactersReceived);
    }

    @Test
    public void aTrackerStartedTwiceLeavesNoTimerRunningAfterDestroy() throws Exception {
        // Threads alive before the test are left out, so only timers created by this service are
        // checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // Two start commands before destroy check that the second start leaves no earlier timer
        // behind.
        Robolectric.buildService(ServiceResourceUsageTracker.class).create().startCommand(0, 1).startCommand(0, 2).destroy();

        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // "Timer-" is the default name prefix of java.util.Timer threads.
            if (!before.contains(thread) && thread.getName().startsWith("Timer-")) {
                // Each such thread gets 2 s to end after destroy.
                thread.join(2000);
                assertFalse(thread.getName() + " still runs", thread.isAlive());
            }
        }
    }

    @Test
    public void aCarrierPlanOfSomeGigabytesKeepsItsDataLimitResetDayAndQueryPeriod() {
        HashMap<String, String> plan = new HashMap<>();
        // 5000000000 exceeds Integer.MAX_VALUE (2147483647), so the limit comes back intact only
        // if it is kept as a long.
        plan.put(IPolicyAPI.PROP_CARRIER_PLAN_MAX_DATA, "5000000000");
        plan.put(IPolicyAPI.PROP_CARRIER_PLAN_RESET_DAY, "15");
        plan.put(IPolicyAPI.PROP_CARRIER_PLAN_QUERY_PERIOD, "30");
        AndroidPolicies received = new AndroidPolicies();
        received.guid = "policies";
        received.revision = 1;
        received.policies = new ArrayList<>(Collections.singletonList(new Policy("plan-1", "plan-1", "Wireless Carrier Plan", 1, plan)));
        APIFactory.getPolicyApi().updatePolicy(received, new ArrayList<String>());

        IResourceUsageMonitorAPI monitor = APIFactory.getResourceUsageMonitorAPI();

        // The limit is read back through the store, the reset day and query period through the
        // monitor, all from the one policy.
        assertEquals(5000000000L, APIFactory.getResourceUsageTrackerStoreAPI().getPlanInformation().getDataBytesAllowed());
        assertEquals(15, monitor.getResetDay());
        assertEquals(30, monitor.getQueryPeriod());
    }

    @Test
    public void receivedTextIsCountedAsIncoming() {
        IResourceUsageMonitorAPI monitor = APIFactory.getResourceUsageMonitorAPI(); // the usage period begins
        // The intercept service is created before the broadcast so that it exists when the SMS
        // arrives.
        Robolectric.buildService(SMSInterceptService.class).create();
        // SMS-DELIVER from +15551234567, UCS-2 "Hi!"
        byte[] pdu = {0x00, 0x04, 0x0B, (byte) 0x91, 0x51, 0x55, 0x21, 0x43, 0x65, (byte) 0xF7, 0x00, 0x08,
                0x52, 0x10, 0x31, 0x21, 0x43, 0x65, 0x00, 0x06, 0x00, 0x48, 0x00, 0x69, 0x00, 0x21};
        // The PDU goes in the "pdus" extra as an Object array with "format" 3gpp, the layout of an
        // SMS_RECEIVED broadcast.
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        sms.putExtra("pdus", new Object[] {pdu});
        sms.putExtra("format", "3gpp");
        // BROADCAST_SMS is granted to the sender, and receivers must hold RECEIVE_SMS, as for a
        // system SMS broadcast.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BROADCAST_SMS");
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(sms, "android.permission.RECEIVE_SMS");
        // Idling the main looper delivers the broadcast before the query reads the counts.
        shadowOf(Looper.getMainLooper()).idle();

        monitor.query(false);
        // "Hi!" is three characters, counted as received; nothing was sent.
        assertEquals(3, monitor.getTextCharactersReceived());
        assertEquals(0, monitor.getTextCharactersSent());
    }
}
