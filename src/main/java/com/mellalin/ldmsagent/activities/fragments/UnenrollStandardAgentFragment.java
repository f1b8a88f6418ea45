/*
 * Lets the user unenroll the standard agent and reports how it went. A click on the button asks
 * for confirmation. A "yes" then runs unenrollStandardAgent, which on API 21 and above first opens
 * a cross-profile path and hands the device's Wi-Fi MAC address to another activity. After that
 * step, successful or not, it starts UnenrollStandardAgentTask. The task reports back through
 * UnenrollStandardProgressCallback, which shows a progress dialog, swaps it for a success or
 * failure dialog, and on success removes this tab from the PagedActivity.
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
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mellalin.ldmsagent.DeviceAdmin;
import com.mellalin.ldmsagent.R;
import com.mellalin.ldmsagent.activities.PagedActivity;
import com.mellalin.ldmsagent.adapter.WifiAdapter;
import com.mellalin.ldmsagent.beans.UnenrollResult;
import com.mellalin.ldmsagent.beans.UnenrollStandard;
import com.mellalin.ldmsagent.service.tasks.UnenrollStandardAgentTask;
import com.mellalin.ldmsagent.utils.Logger;
import com.mellalin.ldmsagent.utils.PropertyStore;

/**
 * This is the functionality for unenrolling the standard agent.
 */
public class UnenrollStandardAgentFragment extends Fragment implements FragmentTab {
  /**
   * Extra key under which the MAC address travels in the intent launched by unenrollStandardAgent.
   */
  public static final String REMOVE_STANDARD_KEY = "StandardUnenroll";

  private static Logger logger = Logger.getLogger(UnenrollStandardAgentFragment.class);
  private Button unenrollStandardAgentButton = null;
  /**
   * Shared by every callback step, so a later step can update or dismiss the dialog an earlier one
   * opened; it is null until the first onUnenrollStart.
   */
  private ProgressDialog progressDialog;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.unenroll_standard, container, false);
    unenrollStandardAgentButton = (Button) rootView.findViewById(R.id.button);
    // Nothing is unenrolled on a plain click; the work starts only from the positive button of the
    // dialog built below.
    unenrollStandardAgentButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int option) {
            switch (option) {
              case DialogInterface.BUTTON_POSITIVE:
                // The unenrollment starts before this dialog closes; the "no" button and any other
                // option only dismiss.
                unenrollStandardAgent();
                dialog.dismiss();
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                dialog.dismiss();
                break;
              default:
                break;
            }
          }
        };
        Context context = view.getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setTitle(context.getString(R.string.afw_unenroll_confirm_title))
            .setMessage(context.getString(R.string.afw_unenroll_confirm_msg))
            .setPositiveButton(context.getString(R.string.yes), dialogClickListener)
            .setNegativeButton(context.getString(R.string.no), dialogClickListener)
            .show();
      }
    });
    return rootView;
  }

  private void unenrollStandardAgent() {
    // Read once and passed to the task. It is logged but not checked, so a missing property still
    // reaches the task.
    String floatingServerAddress = PropertyStore.getItem("Registration.Server.Address");

    logger.debug("Server is " + floatingServerAddress);

    // The cross-profile step needs API 21. Older devices skip it and go straight to the task.
    if (Build.VERSION.SDK_INT >= 21) {
      try {
        DevicePolicyManager dpm = (DevicePolicyManager) getActivity().getSystemService(Context.DEVICE_POLICY_SERVICE);
        IntentFilter filter = new IntentFilter("com.mellalin.ldmsagent.managed.to.admin");
        // Lets intents with this action cross between the managed profile and its parent in both
        // directions, so the startActivity call below can be resolved on the other side.
        dpm.addCrossProfileIntentFilter(DeviceAdmin.getComponentName(getActivity().getApplicationContext()), filter, DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED | DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT);
        WifiManager wm = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String macAddress = WifiAdapter.getWifiMACAddress(wm);

        Intent intent = new Intent("com.mellalin.ldmsagent.managed.to.admin");
        intent.putExtra(REMOVE_STANDARD_KEY, macAddress);
        startActivity(intent);

        logger.debug("Unenroll launch new, PID=" + android.os.Process.myPid() + " System UID=" + android.os.Process.myUid());
      } catch (Exception e) {
        logger.error(e);
      }
    }
    // Runs on every path, whatever the SDK level and whether the step above threw.
    UnenrollStandardAgentTask unenrollTask = new UnenrollStandardAgentTask(getActivity(), new UnenrollStandardProgressCallback());
    unenrollTask.setProperties(floatingServerAddress);
    unenrollTask.execute();
  }

  private class UnenrollStandardProgressCallback implements UnenrollStandardAgentTask.Callback {
    @Override
    public void onUnenrollStart() {
      displayProgressDialog(getString(R.string.afw_progress_unenrolling), false);
    }

    @Override
    public void onUnenrollComplete(UnenrollResult result) {
      // The dialog may be null if completion arrives without a prior onUnenrollStart.
      if (progressDialog != null) {
        progressDialog.dismiss();
      }

      // A response code of 0 is the only success case; every other value, negative ones included,
      // goes to the failure dialog.
      if (result.responseCode == 0) {
        displaySuccessDialog();
        // remove unenrolling tab from subsequent access
        Activity activity = getActivity();
        // Removing the tab keeps the user from starting a second unenroll; outside a PagedActivity
        // there is no tab to remove.
        if (activity != null && activity instanceof PagedActivity) {
          ((PagedActivity) activity).getTabsAdapter().removeTab(UnenrollStandardAgentFragment.class);
        }
      } else {
        displayFailureDialog(result);
      }
    }

    private void displaySuccessDialog() {
      logger.debug("Unenroll standard agent success");
      try {
        AlertDialog.Builder builder = new AlertDialog.Builder(UnenrollStandardAgentFragment.this.getActivity());
        builder.setTitle(getString(R.string.afw_unenroll_status_complete))
            .setMessage(getString(R.string.afw_unenroll_status_complete_msg))
            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                Activity activity = getActivity();
                if (activity != null && activity instanceof PagedActivity) {
                  // selectTab is called only when an Enroll tab exists, meaning its index is 0 or
                  // above.
                  int pos = ((PagedActivity) activity).getTabsAdapter().getTabIndexFromClass(EnrollFragment.class);
                  if (pos >= 0) {
                    ((PagedActivity) activity).getTabsAdapter().selectTab(EnrollFragment.class);
                  }
                }
                dialog.dismiss();
              }
            }).show();
      } catch (Exception e) {
        logger.error(e);
      }
    }

    private void displayFailureDialog(UnenrollResult result) {
      logger.error(String.format("Unenroll standard agent failed dialog message presented to user for code %d (%s)", result.responseCode, result.diagMsgNotLocalized));
      try {
        // The user-facing text comes from a string resource chosen by response code.
        int msgId = UnenrollStandard.getErrorMessageResource(result.responseCode);
        String msg = getString(msgId);
        // Inserts the code only when the resource has a %d slot. For example, "Failed (%d)" with
        // code 7 becomes "Failed (7)".
        if (msg.contains("%d")) {
          msg = String.format(msg, result.responseCode);
        }
        // The diagnostic text, which is not localized, is appended after a blank line and a
        // localized label, and only when it is non-empty.
        if (result.diagMsgNotLocalized != null && result.diagMsgNotLocalized.length() > 0) {
          msg = String.format("%s\n\n%s: %s", msg, getString(R.string.afw_diag_unenroll_fail_msg), result.diagMsgNotLocalized);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(UnenrollStandardAgentFragment.this.getActivity());
        builder.setTitle(getString(R.string.afw_unenroll_status_failed))
            .setMessage(msg)
            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            }).show();
      } catch (Exception e) {
        logger.error(e);
      }
    }

    private void displayProgressDialog(String message, boolean isCancelable) {
      // Reuses a dialog that is already showing, so repeated calls change its text instead of
      // stacking new dialogs.
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.setMessage(message);
        progressDialog.setCancelable(isCancelable);
      } else {
        progressDialog = new ProgressDialog(UnenrollStandardAgentFragment.this.getActivity());
        progressDialog.setMessage(message);
        progressDialog.setCancelable(isCancelable);
        progressDialog.show();
      }

    }
  }
}
