/*
 * Runs a device enrollment request off the UI thread and reports a numeric result to a Callback.
 * setProperties stores the user's details, and then execute runs three steps in order.
 * onPreExecute signals the start. doInBackground reads the device identifiers kept in
 * PropertyStore, posts them as JSON and maps the reply to a code. onPostExecute records the
 * outcome in PropertyStore, starts or reinitializes the agent services on success, and hands the
 * code to the callback. A result of 0 means the server accepted the device and its client
 * certificate verified; other values are negative local codes, fixed codes, or codes taken from
 * the server's error reply.
 */
package com.mellalin.ldmsagent.service.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.R;
import com.mellalin.ldmsagent.adapter.PhoneContext;
import com.mellalin.ldmsagent.adapter.WifiAdapter;
import com.mellalin.ldmsagent.beans.Enrollment;
import com.mellalin.ldmsagent.network.CertificateHelper;
import com.mellalin.ldmsagent.network.ErrorResponse;
import com.mellalin.ldmsagent.network.NetworkModel;
import com.mellalin.ldmsagent.service.ServiceBoot;
import com.mellalin.ldmsagent.service.ServicePolicyEnforcement;
import com.mellalin.ldmsagent.sms.intercept.android.SMSInterceptService;
import com.mellalin.ldmsagent.utils.AgentShared;
import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.PropertyStore;

import javax.net.ssl.HttpsURLConnection;

/**
 * AsyncTask for handling enrollment calls.
 */
public class EnrollmentTask extends AsyncTask<Void, Void, Integer>
{
    private final static String TAG = "EnrollmentTask";
    private static Logger      logger = Logger.getLogger(EnrollmentTask.class);

    /**
     * Left null unless setProperties is called before execute; doInBackground copies them into the
     * request as they are.
     */
    private String _email;
    private String _domainUser;
    private String _server;
    private String _password;
    private String _groupName;

    /**
     * _parent supplies the application context, the client version string and the service starts,
     * and receives setResult(RESULT_OK) on success; it is used from both the background thread and
     * the UI thread.
     */
    private Activity _parent;
    private Callback _callback;

    public interface Callback
    {
        /**
         * Enrollment process started.
         */
        public void onEnrollmentStart();

        /**
         * Enrollment request finished.  
         * A result of 0 means success.
         * Any other result is an error code to report to the User.
         */
        public void onEnrollmentComplete(int result);
    }

    /**
     * callback may be null; both lifecycle hooks check it before calling it.
     */
    public EnrollmentTask(Activity parent, Callback callback)
    {
        _parent = parent;
        _callback = callback;
    }

    /**
     * Returns this so the call can be chained, e.g. new EnrollmentTask(activity,
     * cb).setProperties(...).execute().
     */
    public EnrollmentTask setProperties(String email, String pass, String server, String domainUser, String groupName)
    {
        _email        = email;
        _domainUser = domainUser;
        _server       = server;
        _password     = pass;
        _groupName    = groupName;

        return this;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        // Runs on the UI thread before doInBackground starts, so the caller can show progress
        // first.
        if(_callback != null) _callback.onEnrollmentStart();
    }

    @Override
    protected Integer doInBackground(Void... params)
    {
        // -1 is the result only when an exception is thrown; every other path below assigns its
        // own code.
        int errorCode = -1;

        try
        {
            String serialNumber, imeiNumber, wifiMacAddress;

            //get data for enrollment request
            serialNumber    = PropertyStore.getItem("SerialNumber");
            // SerialNumber and Phone.IMEI are the keys written by
            // EulaDownloadTask.saveEnrollmentInformation.
            imeiNumber      = PropertyStore.getItem("Phone.IMEI");
            wifiMacAddress  = PhoneContext.get("Wifi.Address");

            // A null or empty address from PhoneContext falls back to the WifiManager lookup; that
            // result may still be null, which is why the upper-casing below is guarded.
            if(wifiMacAddress == null || wifiMacAddress.length() == 0)
            {
                wifiMacAddress = WifiAdapter.getWifiMACAddress((WifiManager) _parent.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
            }

            if(wifiMacAddress != null)
            {
                // Normalizes the case, e.g. "ac:de:48:00:11:22" becomes "AC:DE:48:00:11:22".
                wifiMacAddress = wifiMacAddress.toUpperCase();
            }

            logger.debug("MAC Address: " + wifiMacAddress);

            // IDENTITY keeps Java field names unchanged as JSON keys; the same Gson instance
            // parses both the success reply and the error reply below.
            Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create();

            //
            // Construct our json object from the data collected during "setProperties",
            // passing along an empty string for the enrollment token.
            //
            Enrollment.Request request = new Enrollment.Request("",
                                          _email,
                                          _domainUser,
                                          _password,
                                          serialNumber,
                                          imeiNumber,
                                          wifiMacAddress, _groupName);

            // The client version comes from the app's string resource and is set after
            // construction, since the constructor takes no such argument.
            request.clientVersion = _parent.getString(R.string.client_version);

            String requestData = gson.toJson(request);

            //
            // Get our endpoint path.
            //
            String path;
            String[] parsedAAC;

            // When the result has at least two elements and the second is not blank, the trimmed
            // second element is the enrollment path; any other outcome, including null, uses the
            // default path.
            parsedAAC = NetworkModel.parseServerAndEnrollPath(_server);

            if(null != parsedAAC && parsedAAC.length >= 2 && parsedAAC[1] != null && !parsedAAC[1].trim().isEmpty())
            {
                //path is encoded in the enrollment server address
                path = parsedAAC[1].trim();
            }
            else
            {
                //this is the default
                path = "/mdm/api/v1/enroll/AndroidEnroll";
            }

            // Blocks this background thread until the server replies or the send fails.
            NetworkModel.NetworkResponse response = NetworkModel.sendPost(path, requestData, false, false);

            if(response == null)
            {
                String message = "Failed sending data to endpoint";

                logger.error(message);

                errorCode = -101;
            }
            else if(response.networkCode == 200)
            {
                //if response status is success, we received the client certificate
                //to use for all future communication
                Enrollment.Response resp;

                try
                {
                    // A body that Gson cannot parse is treated like an empty one: both leave resp
                    // null and give -100.
                    resp = gson.fromJson(response.response, Enrollment.Response.class);
                }
                catch(Exception e)
                {
                    resp = null;
                }

                if(resp == null)
                {
                    errorCode = -100;
                    logger.error("No response data from successful enrollment request???");
                }
                else
                {
                    // Ensure this build is compatible
                    if (AgentShared.isAndroidForWork() && (null == resp.androidForWorkRequired))
                    {
                        // A reply without androidForWorkRequired leaves that field null; an
                        // Android for Work build treats this as incompatible and returns 172
                        // without storing the certificate.
                        errorCode = 172;
                        logger.error("Old core detected - not compatible with AfW agent");
                    }
                    else
                    {
                        //enrollment was successful
                        errorCode = 0;

                        // Stored as soon as the reply parses and before the certificate check, so
                        // it is kept even if that check later sets -100.
                        PropertyStore.setItem("gcm.account", resp.googleProjectId);

                        //the cert received from the server is base 64 encoded, the verification
                        //expects it to be a byte[].  go ahead and decode it here
                        byte[] certData = CertificateHelper.base64Decode(resp.identityCertificateData);

                        //verify the cert works then store it along with its password
                        if(CertificateHelper.verifyClientIdentityCertificate(certData, resp.identityCertificatePassword))
                        {
                            // The base64 text, not the decoded bytes, is what gets stored; the
                            // decoded copy is used only for verification.
                            CertificateHelper.storeClientIdentityCertificate(resp.identityCertificateData);
                            CertificateHelper.storeClientIdentityCertificatePassword(resp.identityCertificatePassword);
                        }
                        else
                        {
                            //something is wrong - we received a certificate, but it wasn't valid to the phone
                            logger.error("Invalid client certificate returned during enrollment. It will not be saved!");
                            // Without a usable certificate the reply is unusable, so enrollment fails.
                            errorCode = -100;
                        }
                    }
                }
            }
            else
            {
                ErrorResponse error;

                try
                {
                    error = gson.fromJson(response.response, ErrorResponse.class);
                }
                catch(Exception e)
                {
                    error = null;
                }

                //set an error code - can be overridden by actual data from response below
                if(response.networkCode == HttpsURLConnection.HTTP_UNAUTHORIZED || response.networkCode == HttpsURLConnection.HTTP_FORBIDDEN)
                {
                    // 401 and 403 map to 131, 503 maps to -102, and every other non-200 status
                    // maps to -100; a parsed body may still replace these.
                    errorCode = 131;
                }
                else if(response.networkCode == HttpsURLConnection.HTTP_UNAVAILABLE)
                {
                    errorCode = -102;
                }
                else
                {
                    errorCode = -100;
                }

                // The body matters only when it parsed. A code still at -100 is then replaced by
                // the body's errorCode if that is non-zero, or by the HTTP status otherwise. For
                // example, a 404 with errorCode 0 gives 404, while a 401 stays 131 because it is
                // not -100.
                if(error == null)
                {
                    logger.error(String.format("No response data from failed enrollment request. Response code %d", response.networkCode));
                }
                else
                {
                    logger.debug(String.valueOf(error.errorCode));
                    logger.debug(error.userMessage);
                    logger.debug(error.developerMessage);
                    logger.debug(error.moreInfo);

                    // This one is an exception.  For this error substitute the registration code for the error code.
                    if (response.networkCode == HttpsURLConnection.HTTP_CONFLICT)
                    {
                        // Only on 409 does the server's own errorCode replace the status-based
                        // code, e.g. a 409 body with errorCode 171 yields 171.
                        errorCode = error.errorCode;

                        if ((errorCode == 171) &&
                              (AgentShared.isAndroidForWork()) && (error.responseDetail != null) &&
                              (error.responseDetail.token != null) && (error.responseDetail.uuid != null))
                        {
                            //
                            // Device already enrolled under Android for Work: store the uuid and
                            // token returned by the server for a later standard unenroll.
                            //
                            PropertyStore.setItem("AfwStandardUnenrollUuid",  error.responseDetail.uuid);
                            PropertyStore.setItem("AfwStandardUnenrollToken", error.responseDetail.token);
                        }
                    }

                    // catch special registration errors here
                    if(errorCode == -100) errorCode = error.errorCode == 0 ? response.networkCode : error.errorCode;
                }
            }
        }
        catch(Exception e)
        {
            // Any exception, including one from the MAC lookup or the certificate handling, ends
            // the task with -1 and is logged with its stack trace.
            errorCode = -1;

            String message = e.getMessage();

            if(message == null) message = "Unknown Exception during enrollment";

            logger.error(message, e);
        }

        return errorCode;
    }

    @Override
    protected void onPostExecute(Integer result)
    {
        // Runs on the UI thread with the value from doInBackground; WillRegister is reset to 0
        // whatever the result is.
        super.onPostExecute(result);

        //
        // Clear the "WillRegister" flag.
        //
        PropertyStore.setItem("WillRegister", "0");

        // result comes from a boxed int, so it is never null when unboxed here; only 0 marks the
        // device Registered and resets the EULA acceptance flag to 0.
        if(result == 0)
        {
            PropertyStore.setItem("Registered", "1");
            PropertyStore.setItem("Registration.EULA.ACCEPTED", "0");

            // On Android 8.0 (API 26) and later, ServiceBoot is not started and the other two
            // services are reinitialized through LDMSAgent instead of startService; older releases
            // start all three services.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                logger.info("Skipping ServiceBoot service...");

                logger.info("Initializing ServicePolicyEnforcement...");
                LDMSAgent.reinitServicePolicyEnforcement(LDMSAgent.appContext);

                logger.info("Initializing SMSInterceptService...");
                LDMSAgent.reinitServiceSMSIntercept();
            }
            else
            {
                _parent.startService(new Intent(_parent.getApplicationContext(), ServiceBoot.class));
                _parent.startService(new Intent(_parent.getApplicationContext(), ServicePolicyEnforcement.class));
                _parent.startService(new Intent(_parent.getApplicationContext(), SMSInterceptService.class));
            }

            // RESULT_OK is set only on success; on failure the parent activity's result is left
            // untouched.
            _parent.setResult(Activity.RESULT_OK);
        }

        // The callback runs last, after the PropertyStore flags and service starts, so it sees the
        // registered state.
        if(_callback != null)  _callback.onEnrollmentComplete(result.intValue());
    }
}
