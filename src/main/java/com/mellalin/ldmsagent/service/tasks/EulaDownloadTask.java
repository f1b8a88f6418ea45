/*
 * Saves the user's enrollment details to PropertyStore and downloads the enrollment EULA page off
 * the UI thread, handing a result object to a Callback. onPreExecute shows a non-cancelable
 * progress dialog. doInBackground stores the details, fetches the HTML and keeps it under
 * "Registration.EULA." when validateEulaNetworkResponse accepts it. onPostExecute then dismisses
 * the dialog and calls back. shouldDownloadEULA returns true, so the dialog and the download both
 * always happen.
 */
package com.mellalin.ldmsagent.service.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.provider.Settings;

import com.mellalin.ldmsagent.R;
import com.mellalin.ldmsagent.adapter.PhoneAdapter;
import com.mellalin.ldmsagent.beans.EULA;
import com.mellalin.ldmsagent.network.NetworkModel;
import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.PropertyStore;

/**
 * AsyncTask for handling enrollment EULA download call.
 */
public class EulaDownloadTask extends AsyncTask<Void, Void, EULA.Response>
{
    private static Logger      logger = Logger.getLogger(EulaDownloadTask.class);

    /**
     * Set by setProperties before execute; the email, domain user and server are saved to
     * PropertyStore in doInBackground.
     */
    private String _email;
    private String _domainUser;
    private String _server;
    private String _password;

    /**
     * Created in onPreExecute and dismissed in onPostExecute; it stays null if no dialog was
     * shown.
     */
    private ProgressDialog _progressDialog;
    private Activity       _parent;
    private Callback       _callback;

    public interface Callback
    {
        void onEulaDownloadComplete(EULA.Response result);
    }

    public EulaDownloadTask(Activity parent, Callback callback)
    {
        _parent = parent;
        _callback = callback;
    }

    public EulaDownloadTask setProperties(String email, String pass, String server, String domainUser)
    {
        _email        = email;
        _domainUser   = domainUser;
        _server       = server;
        _password     = pass;

        return this;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        if (shouldDownloadEULA())
        {
            displayProgressDialog(_parent.getString(R.string.progress_downloading_eula));
        }
    }

    @Override
    protected EULA.Response doInBackground(Void... params)
    {
        // Only the error field is set here: 0 after a valid download, and -1 otherwise, including
        // on exceptions. The EULA text goes to PropertyStore rather than into this object.
        EULA.Response eulaResponse = new EULA.Response();
        eulaResponse.error = -1;
        NetworkModel.NetworkResponse response;
       
        try
        {
            // First we need to save the information we collected
            saveEnrollmentInformation(_email, _domainUser, _server, _password);

            // The details are saved before the download, so they persist even when the EULA fetch
            // fails; an exception while saving skips the download and leaves -1.
            if (shouldDownloadEULA())
            {
                response = NetworkModel.sendGet("/mdm/api/v1/enroll/eula", null, false, false, "text/html");

                if (validateEulaNetworkResponse(response))
                {
                    PropertyStore.setItem("Registration.EULA.", response.response);
                    eulaResponse.error = 0;
                }
            }
        }
        catch(Exception e)
        {
            String message = e.getMessage();
            if(message == null) message = "Unknown Exception during EULA processing";
            logger.error(message, e);
        }

        return eulaResponse;
    }

    /**
     * Accepts only a non-null response with a 2xx status and a non-empty body; e.g. a 204 with an
     * empty body fails the third check, and a 302 fails the status check.
     */
    private boolean validateEulaNetworkResponse(NetworkModel.NetworkResponse response)
    {
        boolean rv;

        if(response == null)
        {
            logger.error("EULA retrieval failed. Response was null");
            rv = false;
        }
        else if(response.networkCode < 200 || response.networkCode > 299)
        {
            logger.error(String.format("EULA retrieval failed. Status was not success, was %d", response.networkCode));
            rv = false;
        }
        else if(response.response == null || response.response.isEmpty())
        {
            logger.error(String.format("EULA retrieval failed. No content received", response.networkCode));
            rv = false;
        }
        else
        {
            //success
            rv = true;
        }

        return rv;
    }

    @Override
    protected void onPostExecute(EULA.Response result)
    {
        super.onPostExecute(result);

        // Dismiss the progress dialog before notifying the caller.
        if(_progressDialog != null) _progressDialog.dismiss();

        // result is the object built in doInBackground, so it is never null.
        if(_callback != null)  _callback.onEulaDownloadComplete(result);
    }

    /**
     * Writes the keys EnrollmentTask reads when it builds its request, SerialNumber and Phone.IMEI
     * among them; UseANS is set to 0.
     */
    private void saveEnrollmentInformation(String email, String domain_user, String server, String password)
    {
        // The android_id is stored as the serial number.
        String android_id = Settings.Secure.getString(_parent.getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID);
        String imei = PhoneAdapter.getPhoneId(_parent.getApplicationContext());

        PropertyStore.setItem("SerialNumber", android_id);
        PropertyStore.setItem("Phone.IMEI", imei);
        PropertyStore.setItem("Registration.Email", email);
        PropertyStore.setItem("Registration.domain.user", domain_user);
        PropertyStore.setItem("Registration.Server.Address", server);
        PropertyStore.setItem("Registration.UseANS", "0");
    }

    private void displayProgressDialog(String message)
    {
        // Must run on the UI thread, as it does from onPreExecute; setCancelable(false) keeps the
        // back key from closing the dialog.
        _progressDialog = new ProgressDialog(_parent);
        _progressDialog.setMessage(message);
        _progressDialog.setCancelable(false);
        _progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface arg0)
            {
                arg0.dismiss();
            }
        });

        _progressDialog.show();
    }

    private boolean shouldDownloadEULA()
    {
        return true;
    }
}
