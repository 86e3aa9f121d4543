/*
 * Hosts the app's screens in R.id.fragment, starting with MenuFragment, and uses ad methods from
 * BaseActivity. A fresh start initialises Utils, fills MenuList with six town hall entries, 6 to
 * 11, and starts the campaign download. A recreated activity reuses its restored fragments
 * instead. A back stack listener counts every change in Utils.CountEvent, the counter the
 * fragments also raise, and loads ads at the threshold. Home and Back pop screens until the menu
 * is showing.
 */
package com.dorbelio.cocbase;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;

import com.dlib.activity.BaseActivity;
import com.lib.common.CampaignObject;
import com.lib.common.MenuObject;
import com.lib.common.Utils;
import com.lib.common.net.HttpRequest;
import com.lib.common.net.IDataProcess;
import com.lib.common.net.IHttpRequestCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity
{
	MenuFragment menuFragment;
	FragmentManager fm;

	@SuppressLint("NewApi") 
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// After the process was killed the lists and the chosen hall are gone, so the app starts afresh
		if(Utils.MenuList == null)
			savedInstanceState = null;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		InitBanner(R.id.adView, R.id.startAppBanner);
		
		// The app's folder on the data server, one menu entry per hall button and the campaigns.
		// A recreated activity keeps the lists and counters it had.
		if(savedInstanceState == null){
			Utils.Init("CocBase/");
			// Entries go in hall order 6 to 11, so index Hall-6 finds a hall's entry, which
			// DetailFragment relies on.
			for(int i=6; i<=11; i++)
				Utils.MenuList.add(new MenuObject("Town hall " + i));
			LoadCampaigns();
		}
		
		getActionBar().setDisplayShowHomeEnabled(true);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#5ba036")));
		getActionBar().setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#5ba036")));
		
		fm = getFragmentManager();
		fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override              
			public void onBackStackChanged() {
				// Every push and pop counts: opening a grid adds 2 in MenuFragment plus 1 here.
				Utils.CountEvent++;
	    		Utils.Log("#Event count " + Utils.CountEvent + " Max Count " + Utils.MAX_COUNT_EVENT);
	    		if(Utils.CountEvent >= Utils.MAX_COUNT_EVENT ){
	    			Utils.CountEvent = 0;
	    			Utils.AdsIndex = 0;
	    			LoadAds();
	    		}
			}
		});
		
		// A recreated activity keeps its restored screens and back stack, and finds the menu by its tag
		if(savedInstanceState != null){
			menuFragment = (MenuFragment)fm.findFragmentByTag("menu");
			// The menu is the first back stack entry, so the Up arrow shows only when a screen
			// sits above it.
			getActionBar().setDisplayHomeAsUpEnabled(fm.getBackStackEntryCount() > 1);
			getActionBar().setTitle(Utils.AppTitle);
			return;
		}
		menuFragment = new MenuFragment();
		FragmentTransaction ft = getFragmentManager().beginTransaction();  
		ft.replace(R.id.fragment, menuFragment, "menu");
		// The menu goes on the back stack too, which is why the count above must exceed 1 and why
		// onBackPressed guards against popping it.
		ft.addToBackStack(null);
		ft.commit();
	}
	
	/**
	 * Fills Utils.CampaignList from the config server; the grids mix these entries in.
	 */
	void LoadCampaigns(){
		String Url = Utils.SERVER_CONFIG + "campaign.php?package=" + getApplicationInfo().packageName;
		// Both callbacks are empty, so the only result is what Process adds; a grid parsed before
		// the campaigns arrive has no campaign entries.
		new HttpRequest(Url, new IHttpRequestCallback() {
			@Override
			public void OnSuccess() {}
			@Override
			public void OnError() {}
		}, new IDataProcess() {
			@Override
			public boolean Process(String Data) {
				try {
					// getJSONArray throws when "data" is missing; Process then returns false,
					// keeping any campaigns added before the failure.
					JSONArray array = new JSONObject(Data).getJSONArray("data");
					for(int i=0; i<array.length(); i++){
						JSONObject obj = array.getJSONObject(i);
						CampaignObject campaign = new CampaignObject();
						campaign.Name = obj.getString("name");
						campaign.Icon = obj.getString("icon");
						campaign.Package = obj.getString("package");
						Utils.CampaignList.add(campaign);
					}
					return true;
				}
				catch (Exception e){
					return false;
				}
			}
		}).execute();
	}
	
	@Override
    public boolean onOptionsItemSelected (MenuItem item) 
    {
        boolean retVal = true;  
        switch (item.getItemId()) 
        {  
        	case android.R.id.home:
        		// Pops one screen only while the menu is not active, so Up never pops the menu's
        		// own entry.
        		if(fm.getBackStackEntryCount() > 0 && !menuFragment.isFragmentUIActive())
        			fm.popBackStack();
        		break;
        	default:  
        		retVal = super.onOptionsItemSelected(item);
        		break;  
        }
        return retVal;
    }
	
	@Override
    public void onBackPressed()
    {
		// On the menu, Back shows the exit prompt instead of popping the menu's transaction, which
		// would leave the container empty. Ads are forced once the count reaches half the
		// threshold: for a threshold of 10, at 5.
		if(menuFragment.isFragmentUIActive())
		{
			ShowExit();
			if(Utils.CountEvent >= Utils.MAX_COUNT_EVENT/2){
				Utils.ShowAds = true;
				ShowAds();	
			}
		}
		else
    		super.onBackPressed();
    }
}
