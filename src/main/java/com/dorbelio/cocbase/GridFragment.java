/*
 * Downloads the base list for the hall chosen in MenuFragment.Hall, fills the shared
 * Utils.ObjectList and shows it in a grid through GridViewAdapter. LoadData clears the list and
 * starts an HttpRequest. Its IDataProcess parses the response into CocBase entries, shuffles them
 * and mixes in campaign entries from Utils.CampaignList. Its callback hides the spinner and, on
 * success, sets a new adapter and sizes the columns from the screen width.
 */
package com.dorbelio.cocbase;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.lib.common.CampaignObject;
import com.lib.common.Utils;
import com.lib.common.net.HttpRequest;
import com.lib.common.net.IDataProcess;
import com.lib.common.net.IHttpRequestCallback;

import java.util.Collections;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class GridFragment extends Fragment{
	GridView gridView;
	int PageIndex = 0;
	int MaxItem = 100;
	Activity activity;
	ProgressBar Progress;
	Menu menu;
	
	GridViewAdapter adapter;
	
	// The system recreates the fragment through this one, after a rotation for example
	public GridFragment(){}
	
	public GridFragment(Activity a){
		activity = a;
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.grid, container, false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The activity is taken here because a recreated fragment comes through the no-argument
		// constructor with no activity set, and OnSuccess needs one.
		activity = getActivity();
		getActivity().getActionBar().setTitle(Utils.AppTitle);
		gridView = (GridView)getActivity().findViewById(R.id.grid_view);
		Progress = (ProgressBar) getActivity().findViewById(R.id.progressGrid);
		
		((MainActivity)getActivity()).ShowAds();
		
		LoadData();
	}
	
	private void LoadData(){
		// Cleared first so entries of a previously shown hall don't mix with this one's.
		Utils.ObjectList.clear();
		
		Progress.setVisibility(View.VISIBLE);
		String Package = getActivity().getApplicationInfo().packageName;

		// For Hall 8 this gives SERVER_DATA + "json_data/data_hall_8.php?package=" plus the app's
		// package name.
		String Url = Utils.SERVER_DATA + "json_data/data_hall_" + MenuFragment.Hall + ".php?package=" + Package;

		Utils.Log("Load Data: " + Url);
		
		HttpRequest request = new HttpRequest(Url, new IHttpRequestCallback() {
			@Override
			public void OnSuccess() {
				Progress.setVisibility(View.INVISIBLE);
				
				GridViewAdapter adapter = new GridViewAdapter(getActivity());
				gridView.setAdapter(adapter);
				
				int GridItemPadding = 10;
				// Integer division of the screen width in pixels by 210: a width of 1080 gives 5
				// columns.
				int NumOfColumn = Utils.getScreenSize(activity).x/(GridViewAdapter.IconWidth + GridItemPadding);
				Resources r = activity.getResources();
				// The same 10 converted from dp to pixels for padding and spacing; on a density-2
				// screen that is 20 px.
				float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, GridItemPadding, r.getDisplayMetrics());
				
				gridView.setNumColumns(NumOfColumn);
				gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
				gridView.setPadding((int)padding, (int)padding, (int)padding, (int)padding);
				gridView.setHorizontalSpacing((int)padding);
				gridView.setVerticalSpacing((int)padding);
			}

			@Override
			public void OnError() {
				Progress.setVisibility(View.INVISIBLE);
			}
		}, new IDataProcess() {
			@Override
			public boolean Process(String Data) {
				try {
					JSONObject json = new JSONObject(Data);
					// optJSONArray gives null when "data" is missing or not an array; Process then
					// returns false and the list stays empty.
					JSONArray array = json.optJSONArray("data");
					
					if(array != null){
						for(int i=0; i<array.length(); i++){
							JSONObject obj = array.getJSONObject(i);

							int Id = obj.getInt("id");
							int Hall = obj.getInt("hall");
							String Title = obj.getString("title");
							String User = obj.getString("user");
		
							String Icon = obj.getString("icon");
							String Image = obj.getString("image");
							
							int Vote = obj.getInt("vote");
							int View = obj.getInt("view");

							String ImageUrl = Utils.SERVER_DATA + "images/"+ MenuFragment.Hall +"/image/" + Image;
							// An entry with an empty icon name uses the full image URL as its
							// icon.
							String IconUrl = ImageUrl;
							if(Icon.length() > 0)
								IconUrl = Utils.SERVER_DATA + "images/"+ MenuFragment.Hall +"/Icon/" + Icon;
							
							CocBase base = new CocBase(
									Id, Hall, User, Title,
									IconUrl, ImageUrl,
									View, Vote, false);							
							Utils.ObjectList.add(base);
						}
						
						// Seeded from nanoTime, so each load gives a new order.
						Collections.shuffle(Utils.ObjectList, new Random(System.nanoTime()));
						Random random = new Random();
						
						// Insert campaign entries at random positions in the first half of the list
						for(int i=0; i<Utils.CampaignList.size(); i++){
							CampaignObject object = Utils.CampaignList.get(i);
							String Icon = Utils.SERVER_CONFIG + object.Icon;
							// The campaign's package goes into Image, where GridViewAdapter reads
							// it for the store link, and IsAds makes DetailFragment skip the
							// entry.
							CocBase base = new CocBase(0, 0, "Admin", object.Name, Icon, 
									object.Package, 1000, 1000, true);
							// With more than 4 entries the position falls in [0, size/2),
							// otherwise it is 0; for 10 entries, 0 to 4. The list grows with each
							// insert, so later campaigns get a slightly wider range.
							int id = random.nextInt(Utils.ObjectList.size() > 4 ? Utils.ObjectList.size() / 2 : 1);
							Utils.ObjectList.add(id, base);
						}
						
						return true;
					}
				} 
				catch (Exception e){
					// A missing key or wrong type ends the parse with false, but the entries added
					// before the failure stay in the list.
					e.printStackTrace();
				}
				return false;
			}
		});
		request.execute();
	}
	
	@Override  
	public void onDestroy(){
		super.onDestroy();
		
		// Leaving the grid turns off the Up arrow that MenuFragment switched on and puts back the
		// current title.
		getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);
		getActivity().getActionBar().setTitle(Utils.AppTitle);
	}
}
