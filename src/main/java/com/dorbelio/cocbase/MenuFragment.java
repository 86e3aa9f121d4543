/*
 * Start screen with six buttons for town halls 6 to 11 and Rate and Upload actions. A button click
 * sets the static Hall, which GridFragment reads to build its URLs and DetailFragment to restore
 * the title. It then sets the title and replaces the container with a new GridFragment on the back
 * stack. isFragmentUIActive lets MainActivity decide whether Back and Up should pop a screen or
 * leave the app.
 */
package com.dorbelio.cocbase;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lib.common.Utils;

@SuppressLint("SdCardPath")
public class MenuFragment extends Fragment{
	Context context;
	RelativeLayout[] ButtonList;
	
	/**
	 * Static so GridFragment and DetailFragment can read it after this fragment is replaced; it is
	 * 0 until a button is pressed.
	 */
	public static int Hall = 0;
	LinearLayout LayoutScrollView;
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.menu2, container, false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Runs again when the menu returns from the back stack, putting back the app name as the
		// title.
		Utils.AppTitle = getResources().getString(R.string.app_name);
		getActivity().getActionBar().setTitle(Utils.AppTitle);
		setHasOptionsMenu(true);

		// Six slots in hall order, so a button's index plus 6 gives its hall.
		ButtonList = new RelativeLayout[6];

		ButtonList[0] = (RelativeLayout)getActivity().findViewById(R.id.LayoutHall6);
		ButtonList[1] = (RelativeLayout)getActivity().findViewById(R.id.LayoutHall7);
		ButtonList[2] = (RelativeLayout)getActivity().findViewById(R.id.LayoutHall8);
		ButtonList[3] = (RelativeLayout)getActivity().findViewById(R.id.LayoutHall9);
		ButtonList[4] = (RelativeLayout)getActivity().findViewById(R.id.LayoutHall10);
		ButtonList[5] = (RelativeLayout)getActivity().findViewById(R.id.LayoutHall11);
		
		for(int i=0; i<ButtonList.length; i++){
			// A final copy of the loop index, because the listener cannot capture the changing i.
			final int id = i;
			ButtonList[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Buttons start at town hall 6
					Hall = id + 6;
					Utils.AppTitle = "Town hall " + Hall;
					// Counts as two events toward the ad threshold; with the back stack listener,
					// opening a grid adds three in all.
					Utils.CountEvent += 2;
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.fragment, new GridFragment(getActivity()));
					ft.addToBackStack(null);
					ft.commitAllowingStateLoss();
					
					getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
				}
			});
		}
	}
	
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu, inflater);
		// Clears group 0 before adding both items to it.
		menu.removeGroup(0);
		
		MenuItem rateItem = menu.add(0, 0, 0, "Rate")
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						Utils.Rate(getActivity());
						return false;
					}
				}); 
		rateItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		// Shares item id 0 with Rate; each item has its own listener, so the id is never used to
		// tell them apart.
		MenuItem uploadItem = menu.add(0, 0, 0, "Upload")
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@SuppressLint("NewApi")
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						ft.replace(R.id.fragment, new UploadFragment());
						ft.addToBackStack(null);
						ft.commitAllowingStateLoss();
						// The title is set here directly, as UploadFragment does not set its own.
						Utils.AppTitle = "Upload your base";
						getActivity().getActionBar().setTitle(Utils.AppTitle);
						
						getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
						return false;
					}
				}); 
		uploadItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	@Override  
	public void onPause()
	{
		super.onPause();
	}
	
	/**
	 * True only while attached and neither detached nor being removed; once a transaction replaces
	 * the menu, isAdded turns false.
	 */
	public boolean isFragmentUIActive() {
	    return isAdded() && !isDetached() && !isRemoving();
	}
}
