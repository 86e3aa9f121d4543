/*
 * Ad stand-in: the ad networks (AdMob, StartApp, AppNext) are not rebuilt. InitBanner keeps the
 * two banner places empty; LoadAds and ShowAds only log what a network would load or show.
 */
package com.dlib.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.lib.common.Utils;

public class BaseActivity extends Activity {
	View AdView;
	View StartAppBanner;

	public void InitBanner(int AdViewId, int StartAppBannerId) {
		AdView = findViewById(AdViewId);
		StartAppBanner = findViewById(StartAppBannerId);
		Utils.Log("Ads stand-in: a banner would load into each banner place");
	}

	public void LoadAds() {
		Utils.Log("Ads stand-in: full-screen ads would load now");
	}

	public void ShowAds() {
		Utils.Log("Ads stand-in: a loaded full-screen ad would show now");
	}

	/**
	 * Asks whether to leave the app: OK finishes the activity, Cancel stays.
	 */
	public void ShowExit() {
		Utils.ShowOkCancelDialog(this, Utils.AppTitle, "Do you want to exit?", true, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}, null);
	}
}
