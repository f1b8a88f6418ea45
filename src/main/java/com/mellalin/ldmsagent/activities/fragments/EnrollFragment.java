/*
 * Collects an email or domain user, a password, a server URL and a group name, then walks through
 * a chain of tasks to enroll the device. When the email field loses focus with a valid email,
 * AsyncOnDns looks up a DNS text record under that email's domain to prefill the server. Tapping
 * enroll checks the fields, stores the group name, and runs AsyncOnContinue to validate the server
 * off the UI thread. On success it sets WillRegister to "1" and starts EulaDownloadTask; a shown
 * and accepted EULA, or a failed download, leads to sendEnrollmentRequest, whose callback handles
 * success and error codes. The validated* fields are shared state written by listeners and
 * background tasks and read when each task is built.
 */
package com.mellalin.ldmsagent.activities.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mellalin.ldmsagent.LDMSAgent;
import com.mellalin.ldmsagent.R;
import com.mellalin.ldmsagent.activities.EulaActivity;
import com.mellalin.ldmsagent.activities.PagedActivity;
import com.mellalin.ldmsagent.beans.EULA;
import com.mellalin.ldmsagent.beans.Enrollment;
import com.mellalin.ldmsagent.network.NetworkModel;
import com.mellalin.ldmsagent.service.tasks.CheckinTask;
import com.mellalin.ldmsagent.service.tasks.EnrollmentTask;
import com.mellalin.ldmsagent.service.tasks.EulaDownloadTask;
import com.mellalin.ldmsagent.utils.AgentShared;
import com.mellalin.ldmsagent.utils.DNS;
import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.PropertyStore;
import com.mellalin.ldmsagent.utils.Utils;

public class EnrollFragment extends Fragment implements FragmentTab
{
	private static Logger logger = Logger.getLogger(EnrollFragment.class);
	/**
	 * Request code for EulaActivity; onActivityResult acts only on this value.
	 */
	private static final int EULA_RESULT = 1;
	private EditText inputEmail;
	private EditText inputServer;
	private EditText inputPassword;
	private EditText inputGroupName;
	private Button enrollButton;
	private ProgressBar progressBar;
	/**
	 * validatedEmail and validatedDomainUser are kept mutually exclusive by the enroll click:
	 * whichever form was not entered is set to "".
	 */
	private String validatedDomainUser;
	private String validatedEmail;
	private String validatedServer;
	private String validatedPassword;
	private String validatedGroupName;
	/**
	 * Reused by displayProgressDialog and dismissed in onStop and when tasks finish.
	 */
	private ProgressDialog progressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.enrollment, container, false);
		progressBar = (ProgressBar) v.findViewById(R.id.enrollment_dns_progress_bar);
		// INVISIBLE keeps the bar's layout space, so showing it during a DNS lookup does not shift
		// the form.
		progressBar.setVisibility(View.INVISIBLE);
		enrollButton = (Button) v.findViewById(R.id.enrollment_enroll);
		inputEmail = (EditText) v.findViewById(R.id.enrollment_email);
		inputServer = (EditText) v.findViewById(R.id.enrollment_server);
		inputPassword = (EditText) v.findViewById(R.id.enrollment_password);
		inputGroupName = (EditText) v.findViewById(R.id.enrollment_group);
		// Initialize validated enrollment parameters
		validatedEmail = "";
		validatedDomainUser = "";
		validatedServer = "";
		validatedPassword = "";
		validatedGroupName = "";
		
		enrollButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each check shows its own error and aborts the click, so the password is only
				// checked once the email field is non-empty.
				if (!validateInput())
					return;
				if (!validatePassword())
					return;
				validatedEmail = inputEmail.getText().toString().trim();
				validatedPassword = inputPassword.getText().toString().trim();
				// Input that fails isValidEmail is treated as a domain user; for text such as
				// "bob@" that contains "@", validateDomainUser returns true without the format
				// check and the raw text stays in validatedDomainUser.
				if(Utils.isValidEmail(validatedEmail)){
					// standard enrollment single token email string
					validatedDomainUser = "";
				} else {
					// dual token domain-username string
					validatedEmail = "";
					validatedDomainUser = inputEmail.getText().toString().trim();
					if (!validateDomainUser())
						return;
				}
				// Cleared so the server always comes from validateServerAddress reading the server
				// field, which already holds any DNS result.
				validatedServer = "";
				validatedGroupName = inputGroupName.getText().toString().trim();
				// Saved before server validation, so the group name persists even if enrollment
				// stops later.
				PropertyStore.setItem("Registration.group.name", validatedGroupName);
				// Server validation may expand a tinyurl over the network, so it runs in a
				// background task.
				new AsyncOnContinue().execute();
			}
		});
		
		inputEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(!hasFocus){
					// The lookup is skipped when this email was already looked up and the server
					// field has text; changing the email or clearing the server triggers a new
					// lookup.
					String email = inputEmail.getText().toString().trim(); 
					if(email != null && email.length() > 0){
						if(Utils.isValidEmail(email)){
							String server = inputServer.getText().toString().trim();
							if (!validatedEmail.equals(email) || server.isEmpty()) {
								validatedEmail = email;
								// Perform DNS lookup for enrollment server URL in background thread.
								new AsyncOnDns().execute();
							}
						}
					}
				}
			}
		});		
		
		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == EULA_RESULT) {
			if (resultCode == Activity.RESULT_OK) {
				logger.debug("Will begin enrollment: EULA was accepted");
				sendEnrollmentRequest();
			} else {
				logger.debug("Will NOT begin enrollment: EULA was rejected");
				PropertyStore.setItem("WillRegister", "0");
			}
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Restores the email and server saved by saveData in onPause, replacing whatever the
		// fields held; password and group name are not restored.
		loadSavedData();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// persist the text fields to data storage
		saveData();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// Ends a dialog left by a running task once the fragment is no longer visible.
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	private void loadSavedData()
	{
		String savedEmail = PropertyStore.getItem("Registration.Email");
		inputEmail.setText(savedEmail);
		String savedServer = PropertyStore.getItem("Registration.Server.Url");
		inputServer.setText(savedServer);
	}

	private void saveData()
	{
		String email = inputEmail.getText().toString().trim();
		String server = inputServer.getText().toString().trim();
		PropertyStore.setItem("Registration.Email", email);
		PropertyStore.setItem("Registration.Server.Url", server);
	}

	/**
	 * Saves the fields again, then passes all five validated values to EnrollmentTask; it is
	 * reached from EULA acceptance or from a failed EULA download.
	 */
	private void sendEnrollmentRequest() {
		saveData();
		EnrollmentTask.Callback callback = new EnrollmentProgressCallback();
		new EnrollmentTask(getActivity(), callback)
				.setProperties(validatedEmail, validatedPassword, validatedServer, validatedDomainUser, validatedGroupName)
				.execute();
	}
	
	/**
	 * Returns null for a blank email or search name, or when the lookup returns empty text;
	 * otherwise returns the text found under the domain that Utils.getEmailHostname takes from the
	 * email.
	 */
	private String performDnsTextLookup(final String email, final String searchName)
	{
		if (email == null || email.trim().isEmpty())
		{
			return null;
		}
		if (searchName == null || searchName.trim().isEmpty())
		{
			return null;
		}
		final String domain = Utils.getEmailHostname(email);
		final DNS dns = new DNS();
		final String text = Utils.DNSLookup(domain, searchName, dns);
		if (text.length() == 0)
		{
			return null;
		}
		return text;
	}

	/**
	 * Posts to the UI thread because validateServerAddress calls this from AsyncOnContinue's
	 * background thread.
	 */
	private void showError(final int stringId)
	{
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Utils.showErrorMessage(getActivity(), getString(stringId));
			}
		});
	}
	
	private void showInfo(final int stringId)
	{
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Utils.showInfoMessage(getActivity(), getString(stringId));
			}
		});
	}
	
	/**
	 * Shows the progress bar during the lookup, writes validatedServer in the background, and
	 * posts the field update through runOnUiThread; that update is skipped if the fragment has no
	 * activity.
	 */
	private class AsyncOnDns extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			logger.debug("About to look for domain via DNS");
			validatedServer = performDNSLookUp();
			final Activity activity = getActivity();
			if (activity == null)
			{
				logger.debug("Activity for DNS lookup is null. Not updating UI.");
				return null;
			}
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A non-empty result fills the server field even if it is not a valid URL, in
					// which case an info message follows; an empty result shows a short toast.
					if (validatedServer != null && validatedServer.length() > 0)
					{
						inputServer.setText(validatedServer);
						if (!Utils.isValidUrl(validatedServer)){
							Utils.showInfoMessage(getActivity(), getString(R.string.alert_enrollment_url_invalid));
						}
					}
					else
					{
						Toast.makeText(getActivity(), R.string.alert_enrollment_server_lookup_failed, Toast.LENGTH_SHORT).show();
					}
				}
			});
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			progressBar.setVisibility(View.INVISIBLE);
		}
	}
	
	private boolean isTinyUrl(String url)
	{
		if (url == null || url.isEmpty())
			return false;
		return url.startsWith("http://tinyurl.com/");
	}

	private String extractTinyUrl(String shortUrl)
	{
		return NetworkModel.reverseTinyurl(shortUrl);
	}
	
	/**
	 * A null result means failure: doInBackground never returns false, and onPostExecute handles
	 * null and false the same way.
	 */
	private class AsyncOnContinue extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			displayProgressDialog(getString(com.mellalin.ldmsagent.R.string.progress_validating_fields), false);
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			if (!validateServerAddress())
				return null;
			// Stores the resolved server, which is the expanded URL for a tinyurl link, while
			// saveData stores the typed text under Registration.Server.Url.
			PropertyStore.setItem("Registration.Server.Address", validatedServer);
			if (validatedServer.isEmpty())
			{
				return null;
			} else
			{
				return true;
			}
		}

		@Override
		protected void onPostExecute(Boolean ok)
		{
			super.onPostExecute(ok);
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			if(ok != null && ok.booleanValue()){
				PropertyStore.setItem("WillRegister", "1");
				new EulaDownloadTask(getActivity(), new EulaDownloadCallback())
						.setProperties(validatedEmail, validatedPassword, validatedServer, validatedDomainUser)
						.execute();
			} else {
				PropertyStore.setItem("WillRegister", "0");
			}
		}
	}

	/**
	 * Reuses a dialog that is already showing and only updates its message and cancelable flag;
	 * otherwise creates and shows a new one on the current activity.
	 */
	private void displayProgressDialog(String message, boolean isCancelable)
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.setMessage(message);
			progressDialog.setCancelable(isCancelable);
		}
		else
		{
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(message);
			progressDialog.setCancelable(isCancelable);
			progressDialog.show();
		}
	}
	
	/**
	 * Result 0 means success; code 131 clears the password field, code 171 on an Android for Work
	 * agent brings up the Remove tab, and every other non-zero code shows a failure dialog.
	 */
	private class EnrollmentProgressCallback implements EnrollmentTask.Callback
	{
		@Override
		public void onEnrollmentStart()
		{
			displayProgressDialog(getString(com.mellalin.ldmsagent.R.string.progress_enrolling), false);
		}

		@Override
		public void onEnrollmentComplete(int result)
		{
			if (progressDialog != null)
				progressDialog.dismiss();
			if (result == 0)
			{
				displaySuccessDialog();
				new CheckinTask(null, null).execute();
				Activity activity = getActivity();
				if (activity != null && activity instanceof PagedActivity)
				{
					((PagedActivity) activity).getTabsAdapter().removeTab(EnrollFragment.class);
				}
				else
				{
					// Likely UI refresh from screen rotation.
					logger.debug("Restarting PagedActivity possibly due to screen rotation.");
					// Uses the application context because there is no PagedActivity to update;
					// starting an activity from a non-activity context requires
					// FLAG_ACTIVITY_NEW_TASK.
					Intent i = new Intent(LDMSAgent.appContext, PagedActivity.class);
					i.setAction(Intent.ACTION_VIEW);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					LDMSAgent.appContext.startActivity(i);
				}
			}
			else
			{
				if (result == 131){
					inputPassword.setText("");
				}
				if (result == 171 &&
						AgentShared.isAndroidForWork()){
					Activity activity = getActivity();
					if (activity != null && activity instanceof PagedActivity){
						PagedActivity pagedActy = (PagedActivity) activity;
						// Display the 'Remove' tab and put it in focus
						if (pagedActy.getTabsAdapter().findTabInfo(UnenrollStandardAgentFragment.class) == null) {
							pagedActy.getTabsAdapter().addTab(getString(R.string.afw_remove_tab_title), 
									UnenrollStandardAgentFragment.class, null);
						}
						int index = pagedActy.getTabsAdapter().getTabIndexFromClass(UnenrollStandardAgentFragment.class);
						// A negative index means the tab could not be found, and in that case
						// selection is skipped.
						if(index >= 0){
							pagedActy.getTabsAdapter().notifyUpdate(index);
							pagedActy.getTabsAdapter().selectTab(UnenrollStandardAgentFragment.class);
						}
					} else {
						logger.error("Failed relaunching PagedActivity with 'Remove' tab, possibly due to rotation");
					}
				} else {
					displayFailureDialog(result);
				}
			}
		}

		private void displaySuccessDialog()
		{
			logger.debug("Enroll success");
			try
			{
				Toast.makeText(LDMSAgent.appContext, getString(R.string.enrollment_complete), Toast.LENGTH_LONG).show();
			}
			catch (Exception e)
			{
				logger.error("Toast fail on enroll success", e);
			}
		}

		/**
		 * The message comes from Enrollment.getErrorMessageResource; a template containing "%d"
		 * gets the code filled in, so "Error %d" with 42 becomes "Error 42". Any exception, such
		 * as getString on a detached fragment, is logged instead of shown.
		 */
		private void displayFailureDialog(int result)
		{
			logger.error(String.format("Enrollment failed dialog message presented to user for code %d", result));
			String message = null;
			try
			{
				message = getString(Enrollment.getErrorMessageResource(result));
				if (message.contains("%d")){
					message = String.format(message, result);
				}
				new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.enrollment_failed))
					.setMessage(message)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which){
								dialog.dismiss();
							}
						}
					).show();
			}
			catch (Exception e)
			{
				logger.error(e);
			}
		}
		
		/**
		 * Returns without acting when the activity is gone or finishing; otherwise it calls
		 * DevicePolicyManager.wipeData with flags 0.
		 */
		private void removeWorkProfile(){
			final Activity activity = getActivity();
			if (activity == null || activity.isFinishing()){
				return;
			}
			DevicePolicyManager manager = (DevicePolicyManager) activity.getSystemService(
				Context.DEVICE_POLICY_SERVICE);
			manager.wipeData(0);
		}
	}
	
	/**
	 * Only checks that the email field is not blank; format checks happen later in the click
	 * handler.
	 */
	private boolean validateInput()
	{	
		 if (inputEmail.getText().toString().trim().isEmpty())
		 {
			 showError(com.mellalin.ldmsagent.R.string.alert_enrollment_email_required);
			 return false;
		 }
		 return true;
	}

	/**
	 * Input containing "@" skips the format check and returns true with validatedDomainUser
	 * unchanged; other input must pass Utils.isCorrectDomainUserFormat.
	 */
	private boolean validateDomainUser()
	{
		String domainUser = "";
		final String textString = inputEmail.getText().toString().trim();
		if (!textString.contains("@")){
			domainUser = textString;
		}
		if (domainUser.length() == 0) { return true; }
		if (!Utils.isCorrectDomainUserFormat(domainUser))
		{
			showError(R.string.alert_domain_user_invalid);
			return false;
		}
		validatedDomainUser = domainUser;
		return true;
	}

	/**
	 * Checks run in order: non-empty, valid URL, then tinyurl expansion followed by a re-check of
	 * the expanded URL. The expanded text is stored in validatedServer before that re-check, so it
	 * remains there if the re-check fails.
	 */
	private boolean validateServerAddress()
	{
		String server = inputServer.getText().toString().trim();
		if (server.isEmpty())
		{
			showError(com.mellalin.ldmsagent.R.string.alert_enrollment_server_required);
			validatedServer = "";
			return false;
		}
		
		if (!Utils.isValidUrl(server))
		{
			showError(com.mellalin.ldmsagent.R.string.alert_enrollment_url_invalid);
			return false;
		}
		
		if (isTinyUrl(server)){
			String actualServer = extractTinyUrl(server);
			if (actualServer == null || actualServer.trim().isEmpty()){
				showError(R.string.alert_enrollment_tinyurl_invalid);
				return false;
			}
			actualServer = actualServer.trim();
			validatedServer = actualServer;
			if (!Utils.isValidUrl(actualServer)){
				showError(R.string.alert_enrollment_tinyurl_invalid);
				return false;				
			}
			server = actualServer;
		}
		
		validatedServer = server;
		return true;
	}
	
	/**
	 * Maps a null lookup result to "", so AsyncOnDns only has to test for emptiness; the record
	 * name is LDMSAgent.DNS_TEXT_ENROLL_KEY.
	 */
	private String performDNSLookUp()
	{
		String dnsResult = performDnsTextLookup(inputEmail.getText().toString().trim(), LDMSAgent.DNS_TEXT_ENROLL_KEY);
		if (dnsResult == null)
			dnsResult = "";
		return dnsResult;		
	}

	/**
	 * The password is trimmed, so one made only of spaces is rejected; the click handler stores
	 * the trimmed value as well.
	 */
	private boolean validatePassword()
	{
		String password = inputPassword.getText().toString().trim();
		if (password.length() == 0)
		{
			showError(com.mellalin.ldmsagent.R.string.alert_enrollment_password_required);
			return false;
		}
		return true;
	}
	
	/**
	 * An error of 0 opens EulaActivity for a result; any other error skips the EULA and enrolls
	 * directly.
	 */
	private class EulaDownloadCallback  implements EulaDownloadTask.Callback {
		@Override
		public void onEulaDownloadComplete(EULA.Response resp) {
			if(resp.error == 0) {
				Intent intent = new Intent(getActivity(), EulaActivity.class);
				intent.putExtra("getEULA", true);
				startActivityForResult(intent, EULA_RESULT);
			} else {
				logger.debug("Will begin enrollment: EULA download attempt failed");
				sendEnrollmentRequest();
			}
		}
	}
}
