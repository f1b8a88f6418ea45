package com.mellalin.ldmsagent.service.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mellalin.ldmsagent.beans.UnenrollResult;
import com.mellalin.ldmsagent.beans.UnenrollStandard;
import com.mellalin.ldmsagent.network.ErrorResponse;
import com.mellalin.ldmsagent.network.NetworkModel;
import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.PropertyStore;

import javax.net.ssl.HttpsURLConnection;

/**
 * AsyncTask asking the server to unenroll the standard agent of this device, with the uuid and
 * token the server returned when the enrollment conflicted (code 171).
 */
public class UnenrollStandardAgentTask extends AsyncTask<Void, Void, UnenrollResult>
{
    private static Logger logger = Logger.getLogger(UnenrollStandardAgentTask.class);

    private String _server;

    private Callback _callback;

    public interface Callback
    {
        /**
         * Unenroll request started.
         */
        public void onUnenrollStart();

        /**
         * Unenroll request finished. A response code of 0 means success; any other code is
         * reported to the User.
         */
        public void onUnenrollComplete(UnenrollResult result);
    }

    /**
     * The parent is the screen started from; the task reports back through the callback only.
     */
    public UnenrollStandardAgentTask(Activity parent, Callback callback)
    {
        _callback = callback;
    }

    public UnenrollStandardAgentTask setProperties(String server)
    {
        _server = server;
        return this;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        if(_callback != null) _callback.onUnenrollStart();
    }

    @Override
    protected UnenrollResult doInBackground(Void... params)
    {
        if(_server == null || _server.trim().isEmpty())
        {
            return new UnenrollResult(-100, "No enrollment server address");
        }

        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create();
        UnenrollStandard.Request request = new UnenrollStandard.Request(PropertyStore.getItem("AfwStandardUnenrollUuid"),
                                                                        PropertyStore.getItem("AfwStandardUnenrollToken"));

        NetworkModel.NetworkResponse response = NetworkModel.sendPost("/mdm/api/v1/enroll/AndroidUnenrollStandard", gson.toJson(request), false, false);

        if(response == null)
        {
            return new UnenrollResult(-100, "Failed sending data to endpoint");
        }
        if(response.networkCode == 200)
        {
            // The uuid and token have been used up.
            PropertyStore.deleteItem("AfwStandardUnenrollUuid");
            PropertyStore.deleteItem("AfwStandardUnenrollToken");
            return new UnenrollResult(0, null);
        }

        ErrorResponse error;
        try
        {
            error = gson.fromJson(response.response, ErrorResponse.class);
        }
        catch(Exception e)
        {
            error = null;
        }

        int code;
        if(response.networkCode == HttpsURLConnection.HTTP_UNAUTHORIZED || response.networkCode == HttpsURLConnection.HTTP_FORBIDDEN)
        {
            code = 131;
        }
        else if(error != null && error.errorCode != 0)
        {
            code = error.errorCode;
        }
        else
        {
            code = response.networkCode;
        }
        logger.error(String.format("Unenroll of the standard agent failed. Response code %d", response.networkCode));
        return new UnenrollResult(code, (error == null) ? null : error.developerMessage);
    }

    @Override
    protected void onPostExecute(UnenrollResult result)
    {
        super.onPostExecute(result);

        if(_callback != null) _callback.onUnenrollComplete(result);
    }
}
