package com.mellalin.ldmsagent.service.tasks;

import android.os.AsyncTask;

import com.mellalin.ldmsagent.network.NetworkModel;
import com.mellalin.ldmsagent.utils.Logger;

/**
 * AsyncTask reporting the unlock token activation status (the AndroidUnlockTokenStatus JSON) to
 * the server.
 */
public class UpdateUnlockTokenStatusTask extends AsyncTask<Void, Void, Boolean>
{
    private static Logger logger = Logger.getLogger(UpdateUnlockTokenStatusTask.class);

    private String _json;

    /**
     * Call this before execute(); the JSON is sent as is.
     */
    public UpdateUnlockTokenStatusTask setJson(String json)
    {
        _json = json;
        return this;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        NetworkModel.NetworkResponse response = NetworkModel.sendPost("/mdm/api/v1/properties/AndroidUnlockTokenStatus", _json, true, true);

        if(response == null || response.networkCode != 200)
        {
            logger.error(String.format("Unlock token status not reported. Response code %d", (response == null) ? -1 : response.networkCode));
            return false;
        }
        return true;
    }
}
