/*
 * Reads a server address from the screen, splits off an optional port after the colon, stores both
 * as static settings on RemoteControlService and starts that service. A static flag marks a
 * session as active from that start until the service's onDestroy clears it.
 */
package com.mellalin.ldmsagent.remotecontrol;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mellalin.ldmsagent.R;

public class RemoteControlActivity extends Activity {

	private TextView m_textViewServerAddress;
	public static boolean activeRemoteControlSession = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remote_control);
		m_textViewServerAddress = (TextView) findViewById(R.id.RemoteControlServerAddressEditControl);
	}
	
	public void onConnect(View view) {
		String addr = m_textViewServerAddress.getText().toString();
		if (addr != null && addr.length() > 0) {
			int port = 1899;
			int pos = addr.indexOf(':');
			// pos > 0 means a leading colon is not a separator: ":2000" stays the whole address
			// with port 1899, while "host:abc" gives host with the default 1899.
			if (pos > 0) {
				String portOnly = addr.substring(pos + 1);
				try {
					port = Integer.parseInt(portOnly);
				} catch (NumberFormatException e) {
					// do nothing and use the default
				}
				addr = addr.substring(0, pos);
			}
			RemoteControlService.setServerAddress(addr);
			RemoteControlService.setServerPort(port);
			activeRemoteControlSession = true;
			Intent svcIntent = new Intent(this, RemoteControlService.class);
			startService(svcIntent);
		}
	}
	
	public void onCancel(View view) {
		
	}
	
	public static boolean hasActiveSession() {
		return activeRemoteControlSession;
	}
	
	public static void serviceStopped() {
		activeRemoteControlSession = false;
	}
}
