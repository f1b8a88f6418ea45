/*
 * Handles the result broadcast for an added Exchange account, but only when the stored
 * "SAFE_LICENCE" item equals "success". It searches the Exchange policies for the first one whose
 * validateFlag is "true" and whose accountServer equals the broadcast's server host. It writes the
 * broadcast's account id into that policy's accountId property, then sets validateFlag to "false".
 */
package com.mellalin.ldmsagent.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mellalin.ldmsagent.api.APIFactory;
import com.mellalin.ldmsagent.beans.Policy;
import com.mellalin.ldmsagent.utils.PropertyStore;

public class ExchangeAccountReceiver extends BroadcastReceiver {
    private static final String EXCHANGE_ACCOUNT_FLAG_VALIDATE = "validateFlag";
    private static final String EXCHANGE_ACCOUNT_ID = "accountId";
    private static final String EXCHANGE_ACCOUNT_SERVER = "accountServer";

    private static final String ACTION_EXCHANGE_ACCOUNT_ADD_RESULT = "edm.intent.action.EXCHANGE_ACCOUNT_ADD_RESULT";
    private static final String EXTRA_SERVER_ADDRESS = "server_host";
    private static final String EXTRA_ACCOUNT_ID = "account_id";

    @Override
    public void onReceive(final Context context, final Intent intent) {

        String safeStatus = PropertyStore.getItem("SAFE_LICENCE");
        if(safeStatus != null && safeStatus.equals("success") && intent.getAction().equals(ACTION_EXCHANGE_ACCOUNT_ADD_RESULT)){
            String serverhost = intent.getStringExtra(EXTRA_SERVER_ADDRESS);
            // A broadcast without the account id extra yields -1, which is then stored as the
            // string "-1".
            long accountId = intent.getLongExtra(EXTRA_ACCOUNT_ID,-1);
            java.util.List<Policy> policies = APIFactory.getPolicyApi().getExchangePolicies();
            for(Policy policy : policies){
                String validateFlag =  policy.getPropertyValue(EXCHANGE_ACCOUNT_FLAG_VALIDATE);
                // A missing flag becomes an empty string, so the comparison below cannot throw and
                // such a policy never matches.
                if(validateFlag == null){
                    validateFlag ="";
                }
                String accountServer = policy.getPropertyValue(EXCHANGE_ACCOUNT_SERVER);
                if(validateFlag.equals("true") && accountServer != null && accountServer.equals(serverhost)){
                    APIFactory.getPolicyApi().updateProperty(EXCHANGE_ACCOUNT_ID,String.valueOf(accountId),policy.getGuid());

                    // Clearing the flag means a later broadcast for the same server no longer
                    // matches this policy.
                    APIFactory.getPolicyApi().updateProperty(EXCHANGE_ACCOUNT_FLAG_VALIDATE,"false",policy.getGuid());
                    // Stopping at the first match means only one policy receives the account id,
                    // even if several name the same server.
                    break;
                }
            }

        }

    }
}
