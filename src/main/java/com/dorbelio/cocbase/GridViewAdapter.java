/*
 * Presents Utils.ObjectList as grid cells and reads the shared list on each call, so count and
 * items follow its current contents. Each cell shows the user and vote count and loads a thumbnail
 * with Picasso at IconWidth by IconHeight. On click, a cell opens a store link for a campaign
 * entry or a DetailFragment at its position. ViewHolder keeps a cell's child views in the cell's
 * tag so recycled cells skip the lookups.
 */
package com.dorbelio.cocbase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lib.common.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

@SuppressLint("SdCardPath")
public class GridViewAdapter extends BaseAdapter{
	/**
	 * Public and static because GridFragment also uses the width to work out the column count;
	 * both are set straight into layout params, so they are pixels.
	 */
	public static int IconWidth = 200;
	public static int IconHeight = 120;
	
	Activity activity;
	LayoutInflater inflater;
	
	public GridViewAdapter(Activity a) {
		activity = a;
	}

	@Override
	public int getCount() {
		return Utils.ObjectList.size();
	}

	@Override
	public Object getItem(int position) {
		return Utils.ObjectList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({ "NewApi", "InflateParams" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		inflater = LayoutInflater.from(activity.getApplicationContext());
		
	    // A new cell is inflated and gets a holder in its tag; a recycled cell reuses the holder
	    // from its tag.
	    if(convertView==null){
	    	holder = new ViewHolder(); 
	    	convertView = inflater.inflate(R.layout.list_item, null);
	    	holder.TextTitle = (TextView)convertView.findViewById(R.id.txtName);
		    holder.TextVote = (TextView)convertView.findViewById(R.id.txtVote);
		    holder.ImageIcon  = (ImageView)convertView.findViewById(R.id.imgView1);
		    holder.Progress = (ProgressBar)convertView.findViewById(R.id.progressBar1);
		    
		    convertView.setTag(holder);
	    }
		else
			holder=(ViewHolder)convertView.getTag();
	    
	    final CocBase object = (CocBase)Utils.ObjectList.get(position);
	    holder.ImageIcon.getLayoutParams().width = IconWidth;
	    holder.ImageIcon.getLayoutParams().height = IconHeight;

	    holder.Progress.setVisibility(View.VISIBLE);
    	
	    boolean IconNull = (object.Image == null || object.Icon.length() <= 0);
	    boolean ImageNull = (object.Image == null || object.Image.length() <= 0);
	    
	    // The icon URL is preferred and the image URL is used when the icon is empty; when no URL
	    // is left, no request runs and the spinner stays visible.
	    if(!IconNull || !ImageNull){
	    	String url = "";
	    	if(IconNull)
	    		url = object.Image;
	    	else
	    		url = object.Icon;
	    	
			Picasso.with(activity).load(url).resize(IconWidth, IconHeight)
	    	.error(R.drawable.icon).centerCrop().into(holder.ImageIcon, new Callback(){
				@Override
				public void onSuccess() {
					holder.Progress.setVisibility(View.INVISIBLE);
				}
				@Override 
				public void onError() {
					holder.Progress.setVisibility(View.INVISIBLE);
				}
			});
	    }
	    
	    convertView.setOnClickListener(new View.OnClickListener(){
	    	@Override
			public void onClick(View arg0) {
	    		// A campaign entry with a package opens the store; any other entry replaces the
	    		// container with a detail view at this position, kept on the back stack so Back
	    		// returns to the grid.
	    		if(object.IsAds && object.Image.length() > 0){
	    			Utils.OpenStoreLink(activity, object.Image);
	    		}
	    		else {
	    			FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
		    		ft.replace(R.id.fragment, new DetailFragment(activity, position), "DetailFragment");
		    		ft.addToBackStack(null);
		    		ft.commitAllowingStateLoss();
		    		
		    		// Counts the opening toward the ad threshold; MainActivity's back stack
		    		// listener adds another.
		    		Utils.CountEvent++;
	    		}
	    	}
	    });
	    
	    holder.TextTitle.setText(object.User);
	    holder.TextVote.setText(object.Vote + "");
	    return convertView;
	}
	
	public class ViewHolder {
		TextView TextTitle;
		TextView TextVote;
		ImageView ImageIcon;
		ProgressBar Progress;
	}
}
