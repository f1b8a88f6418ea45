/*
 * Invites the user to install a separate work-profile edition of the agent from its store listing,
 * or to postpone the offer. A postponement is stored as a flag plus a millisecond timestamp in
 * PropertyStore, and the tab is removed from the PagedActivity.
 */
package com.mellalin.ldmsagent.activities.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.mellalin.ldmsagent.R;
import com.mellalin.ldmsagent.activities.PagedActivity;
import com.mellalin.ldmsagent.utils.PropertyStore;

import java.util.Date;

/**
 * UpgradeToAfwFragment - This directs the user to Google play store to upgrade to Android for work
 * client instead of regular agent
 */
public class UpgradeToAfwFragment extends Fragment implements FragmentTab {
  private Button toPlayStoreButton = null;
  private CheckBox remindLaterChk = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.update_to_afw, container, false);
    toPlayStoreButton = (Button) rootView.findViewById(R.id.afw_to_play_store_button);
    toPlayStoreButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          // Tries the store app's URI scheme first.
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" +
              "afw.com.mellalin.ldmsagent")));
        } catch (ActivityNotFoundException anfe) {
          // If no app handles that scheme, the same listing opens as a web page.
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google" +
              ".com/store/apps/details?id=" + "afw.com.mellalin.ldmsagent")));
        }
      }
    });

    remindLaterChk = (CheckBox) rootView.findViewById(R.id.chkRemindMeLater);
    remindLaterChk.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Any click on the box records the postponement, whether it leaves the box checked or
        // unchecked.
        PropertyStore.setItem("AfWRemindLaterUpgrade", "true");
        // The timestamp is epoch milliseconds, for example "1700000000000", stored as a string.
        PropertyStore.setItem("AfWRemindLaterUpgradeTimeStamp",
            Long.toString(new Date().getTime()));
        Activity activity = getActivity();
        if (activity != null && activity instanceof PagedActivity) {
          ((PagedActivity) activity).getTabsAdapter().removeTab(UpgradeToAfwFragment.class);
        }
      }
    });
    return rootView;
  }
}
