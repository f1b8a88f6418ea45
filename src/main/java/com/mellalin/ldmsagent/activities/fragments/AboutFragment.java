/*
 * Shows enrollment details on an about screen: a fixed notification-provider label, the agent type
 * chosen by AgentShared.isAndroidForWork(), and the registration server URL, server address and
 * group name read from PropertyStore each time the view is inflated. A sync button starts a new
 * CheckinTask on every tap. Two broadcast receivers, for sync started and sync completed, are
 * registered in onCreateView and unregistered in onDestroyView; their onReceive bodies do nothing.
 * getAppVersion is a static helper that is independent of the view.
 */
package com.mellalin.ldmsagent.activities.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.R;
import com.mellalin.ldmsagent.service.tasks.CheckinTask;
import com.mellalin.ldmsagent.utils.AgentShared;
import com.mellalin.ldmsagent.utils.PropertyStore;

public class AboutFragment extends Fragment implements FragmentTab {

	/**
	 * Assigned in onCreateView from the inflated layout and given a click listener there.
	 */
	private Button _syncButton = null;
	/**
	 * New receiver instances are created in each onCreateView, so onDestroyView always unregisters
	 * the pair from the latest view.
	 */
	private BroadcastReceiver syncCompletedReceiver = null;
	private BroadcastReceiver syncStartedReceiver = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.about_view, container, false);
		// server is filled only when the URL view exists, so the address comparison below is
		// skipped if that view is absent.
		String serverAddr = null;
		String server = null;
		// Register sync-related custom receivers
		syncCompletedReceiver = new SyncCompletedReceiver();
		syncStartedReceiver = new SyncStartedReceiver();
		// Both receivers are registered through LDMSAgent every time the view is created, and
		// unregistered when it is destroyed.
		LDMSAgent.registerBroadcastReceiver(syncCompletedReceiver, new IntentFilter(LDMSAgent.Broadcast.SYNC_COMPLETE));
		LDMSAgent.registerBroadcastReceiver(syncStartedReceiver, new IntentFilter(LDMSAgent.Broadcast.SYNC_STARTED));
		TextView notificationProviderTextView = (TextView) v.findViewById(R.id.about_notification_provider);
		if(notificationProviderTextView != null){
			notificationProviderTextView.setText(getResources().getString(R.string.about_notification_provider_gcm));
		}
		TextView agentTypeTextView = (TextView) v.findViewById(R.id.about_agent_type);
		if (agentTypeTextView != null) {
			agentTypeTextView.setText(AgentShared.isAndroidForWork()
					? getResources().getString(R.string.about_agent_type_afw)
					: getResources().getString(R.string.about_agent_type_standard));
		}
		TextView serverTextView = (TextView) v.findViewById(R.id.about_mdm_server);
		if(serverTextView != null){
			// Holds the raw URL text that EnrollFragment saves from its server field.
			server = PropertyStore.getItem("Registration.Server.Url");
			serverTextView.setText(server);
		}
		TextView serverAddrTextView = (TextView) v.findViewById(R.id.about_mdm_server_addr);
		if(serverAddrTextView != null){
			// Holds the validated server that EnrollFragment stores, which can differ from the
			// typed URL when a tinyurl link was expanded.
			serverAddr = PropertyStore.getItem("Registration.Server.Address");
			// The address is shown only when it adds something: if both keys hold the same URL,
			// serverAddr becomes null and the view is set to GONE.
			if (server != null && !server.isEmpty()) {
				serverAddr = serverAddr.equals(server) ? null : serverAddr;
			}
			if (serverAddr != null && !serverAddr.isEmpty()) {
				serverAddrTextView.setVisibility(View.VISIBLE);
				serverAddrTextView.setText(serverAddr);
			} else {
				serverAddrTextView.setVisibility(View.GONE);
			}
		}
		TextView groupNameTextView = (TextView) v.findViewById(R.id.about_group_name);
		if(groupNameTextView != null){
			groupNameTextView.setText(PropertyStore.getItem("Registration.group.name"));
		}
		_syncButton = (Button) v.findViewById(R.id.about_sync);
		_syncButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both constructor arguments are null, so this checkin is started with no context
				// or callback from this screen.
				new CheckinTask(null, null).execute();
			}
		});
		return v;
	}
	
	@Override
	public void onDestroyView() {
		// Unregistering before super.onDestroyView() mirrors the registration in onCreateView, so
		// receivers do not pile up across view recreations.
		LDMSAgent.unregisterBroadcastReceiver(syncCompletedReceiver);
		LDMSAgent.unregisterBroadcastReceiver(syncStartedReceiver);
		super.onDestroyView();
	}

	@Override
	@SuppressLint("NewApi")
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}
	
	/**
	 * Returns the versionCode of this app's own package, looked up with flags 0; a
	 * NameNotFoundException is rethrown unchecked, so callers see no checked exception.
	 */
	public static int getAppVersion(Context context) {
        try {
        	PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
        			context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
	
	/**
	 * Listens for LDMSAgent.Broadcast.SYNC_COMPLETE; receiving it currently has no effect.
	 */
	private class SyncCompletedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}
	
	/**
	 * Listens for LDMSAgent.Broadcast.SYNC_STARTED; receiving it currently has no effect.
	 */
	private class SyncStartedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}
	
}
