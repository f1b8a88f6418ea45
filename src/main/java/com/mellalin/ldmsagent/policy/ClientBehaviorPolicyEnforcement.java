/*
 * Reads the client behaviour policy and hands check-in and query intervals to the ServiceBoot
 * singleton. The defaults are three hours for check-in and one hour for query; an enabled policy
 * can replace each one with a period given in minutes, which is converted to milliseconds.
 */
package com.mellalin.ldmsagent.policy;

import android.content.Context;

import com.mellalin.ldmsagent.api.APIFactory;
import com.mellalin.ldmsagent.beans.Policy;
import com.mellalin.ldmsagent.service.ServiceBoot;

public class ClientBehaviorPolicyEnforcement {
	public void EnforcePolicy(Context context)
	{
		// 180*60*1000 = 10,800,000 ms and 60*60*1000 = 3,600,000 ms; both fit in int arithmetic
		// before being widened to long.
		long checkinTime = 180*60*1000;
		long queryTime = 60*60*1000;
		// Enforce the Client Behavior Policy
		// Get the policy
		 Policy clientBehaviorPolicy = APIFactory.getPolicyApi().getClientBehaviorPolicy();

		 Long blackOutStartTime = 22 * 3600000l; // 10pm in milliseconds
		 Long blackOutEndTime = 7 * 3600000l; // 7am in milliseconds
		 String locationMethod = "network";
		 Boolean secure_dir = false;
		 Boolean secure_contacts = false;
		 Boolean secure_mail = false;
		 if (null != clientBehaviorPolicy ) {
			 if (clientBehaviorPolicy.isEnabled()) {
				 String prop_blackout_start = clientBehaviorPolicy.getPropertyValue("policy.client.blackout.start");
				 if (prop_blackout_start != null) {
					 // Long.valueOf throws NumberFormatException on a non-numeric value, and
					 // nothing here catches it.
					 blackOutStartTime = Long.valueOf(prop_blackout_start);
				 }

				 String prop_blackout_end = clientBehaviorPolicy.getPropertyValue("policy.client.blackout.end");
				 if (prop_blackout_end != null) {
					 blackOutEndTime = Long.valueOf(prop_blackout_end);
				 }

				 String prop_location_method = clientBehaviorPolicy.getPropertyValue("policy.client.location.method");
				 locationMethod = prop_location_method;

				 String secure_dir_enable = clientBehaviorPolicy.getPropertyValue("policy.client.secure.dir");
				 if(secure_dir_enable != null) {
					 secure_dir = new Boolean(secure_dir_enable);
				 }

				 String secure_contacts_enable = clientBehaviorPolicy.getPropertyValue("policy.client.secure.contacts");
				 if(secure_contacts_enable != null) {
					 secure_contacts = new Boolean(secure_contacts_enable);
				 }

				 String secure_mail_enable = clientBehaviorPolicy.getPropertyValue("policy.client.secure.mail");
				 if(secure_mail_enable != null) {
					 secure_mail = new Boolean(secure_mail_enable);
				 }

				 String str_query_time = clientBehaviorPolicy.getPropertyValue("policy.client.query.period");
				 if(str_query_time != null)
				 {
					 // The period is in minutes; for example "30" gives 30*60*1000 = 1,800,000 ms.
					 // The multiplication runs in long because the Long is unboxed.
					 queryTime = ((Long.valueOf(str_query_time))*60*1000);
				 }
				 String str_checkin_time = clientBehaviorPolicy.getPropertyValue("policy.client.connect.period");
				 if(str_checkin_time != null) {
					 checkinTime = ((Long.valueOf(str_checkin_time)) * 60 * 1000);
				 }
			 }
		 }

		// When no policy exists or it is disabled, the default intervals are still pushed; nothing
		// is applied while ServiceBoot has no instance.
		if (ServiceBoot.getInstance() != null) {
			ServiceBoot.getInstance().SetTimerIntervals(checkinTime, queryTime);
		}
	}
}
