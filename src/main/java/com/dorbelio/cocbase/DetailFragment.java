/*
 * Shows one entry of the shared Utils.ObjectList full screen in a zoomable view and lets the user
 * step forward and back through the list with wrap-around, passing over ad entries. Only the index
 * survives recreation, and the entry is looked up again from the shared list. LoadImage fetches
 * the image with Picasso and sets the title once it arrives. It also counts events in
 * Utils.CountEvent and asks MainActivity to load ads when the count reaches Utils.MAX_COUNT_EVENT.
 * A Share action writes the displayed bitmap to a PNG file on external storage and sends it with a
 * store link.
 */
package com.dorbelio.cocbase;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.lib.common.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@SuppressLint("SdCardPath")
public class DetailFragment extends Fragment{
	TouchImageView img;
	Context context;
	CocBase object;
	
	int objectIndex;
	ProgressBar Progress;
	
	// The system recreates the fragment through this one; onActivityCreated reads the saved index
	public DetailFragment(){}
	
	/**
	 * Resolves the entry at once from Utils.ObjectList, so the list must already hold _index; the
	 * grid adapter passes its own cell position.
	 */
	public DetailFragment(Context context, int _index){
		this.context = context;
		objectIndex = _index;
		object = (CocBase)Utils.ObjectList.get(_index);
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.detail, container, false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		// Only a recreated fragment gets a bundle, and it came through the no-argument
		// constructor, so index and entry must be restored here before the title is read.
		if(savedInstanceState != null){
			objectIndex = savedInstanceState.getInt("index");
			object = (CocBase)Utils.ObjectList.get(objectIndex);
		}
		
		getActivity().getActionBar().setTitle(object.Title);
		Progress = (ProgressBar) getActivity().findViewById(R.id.image_progress);
		img = (TouchImageView)getActivity().findViewById(R.id.imgView);
		LoadImage();
		
		ImageButton btnNext = (ImageButton)getActivity().findViewById(R.id.btnRight);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.CountEvent++;
				// Wraps at the end: with 5 entries, index 4 becomes 5, which exceeds size-1 = 4,
				// so it goes back to 0.
				objectIndex++;
				if(objectIndex > Utils.ObjectList.size()-1)
					objectIndex = 0;
				object = (CocBase)Utils.ObjectList.get(objectIndex);
				
				// Skip ad entries
				while(object.IsAds){
					objectIndex++;
					if(objectIndex > Utils.ObjectList.size()-1)
						objectIndex = 0;
					object = (CocBase)Utils.ObjectList.get(objectIndex);
				}

				LoadImage();
			}
		});
		
		ImageButton btnPre = (ImageButton)getActivity().findViewById(R.id.btnLeft);
		btnPre.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.CountEvent++;
				// Wraps at the start: index 0 becomes -1 and goes to the last position, size-1.
				objectIndex--;
				if(objectIndex < 0)
					objectIndex = Utils.ObjectList.size()-1;
				object = (CocBase)Utils.ObjectList.get(objectIndex);
				
				// Skip ad entries
				while(object.IsAds){
					objectIndex--;
					if(objectIndex < 0)
						objectIndex = Utils.ObjectList.size()-1;
					object = (CocBase)Utils.ObjectList.get(objectIndex);
				}
				
				LoadImage();
			}
		});
	}
	
	/**
	 * Shows the spinner, and only the Picasso callbacks hide it again, so an entry with a null
	 * Image leaves it visible. The event check runs on every call, and a button click has already
	 * added one before calling.
	 */
	public void LoadImage(){
		Progress.setVisibility(View.VISIBLE);
		if(object.Image != null){
			// Clears the zoom of the previous image so the next one starts unzoomed.
			img.resetZoom();
			Picasso.with(getActivity()).load(object.Image).into(img, new Callback(){
				@Override
				public void onSuccess() {
					SetText();
					Progress.setVisibility(View.INVISIBLE);
				}
				@Override
				public void onError() {
					Progress.setVisibility(View.INVISIBLE);
					Utils.ShowToast(getActivity(), "Could not load this base.", true);
				}
			});
		}
		Utils.Log("#Event count " + Utils.CountEvent + " Max Count " + Utils.MAX_COUNT_EVENT);
		// With MAX_COUNT_EVENT at 5, say, the fifth counted event resets the count to 0 before
		// LoadAds runs, so the next load needs five events again; ShowAds is called every time
		// regardless.
		if(Utils.CountEvent >= Utils.MAX_COUNT_EVENT ){
			Utils.CountEvent = 0;
			((MainActivity)getActivity()).LoadAds();
		}
		
		((MainActivity)getActivity()).ShowAds();
	}
	
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater){
		super.onCreateOptionsMenu(menu, inflater);
		// Drops any items already in group 0, the group the Share item goes into.
		menu.removeGroup(0);

		MenuItem shareItem = menu.add(0, 0, 0, "Share")
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						try{
							// Any failure here, such as no drawable yet or a drawable that is not
							// a bitmap, lands in the outer catch and shows an error dialog.
							BitmapDrawable drawable = (BitmapDrawable) img.getDrawable();
							Bitmap b = drawable.getBitmap();
							
							File filepath = Environment.getExternalStorageDirectory();
							File dir = new File(filepath.getAbsolutePath() + "/CocMap/");
							dir.mkdirs();
							// The millisecond timestamp names the file, so each share writes a new
							// PNG instead of overwriting the last one.
							long t = System.currentTimeMillis();
							File file = new File(dir, t + ".png");
							try {
								Intent share = new Intent(Intent.ACTION_SEND);
								share.setType("*/*");
								OutputStream fOut = new FileOutputStream(file);
								try {
									// PNG is lossless, so compress ignores the quality value 90.
									b.compress(Bitmap.CompressFormat.PNG, 90, fOut);
									fOut.flush();
								}
								finally {
									// Closing in finally releases the stream even when compress
									// throws; that error then reaches the inner catch.
									fOut.close();
								}
								Uri imgUri = Uri.fromFile(file);
								
								String appPackageName = getActivity().getApplicationInfo().packageName;
								String AppLink = "http://play.google.com/store/apps/details?id=" + appPackageName;
								
								share.putExtra(Intent.EXTRA_STREAM, imgUri);
								share.putExtra(Intent.EXTRA_TEXT, "View more Clash of Clan base at here: " + AppLink);
								startActivity(Intent.createChooser(share, "Share Base"));
							}
							catch (Exception e) {
								e.printStackTrace();
								Utils.ShowOkDialog(getActivity(), "Error!", e.getMessage());
							}	
						}
						catch(Exception e){
							Utils.ShowOkDialog(getActivity(), "Error!", e.getMessage());
						}
						return false;
					}
				}); 
		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	/**
	 * Registers the file path in MediaStore as a JPEG image taken at the current time.
	 */
	public static void addImageToGallery(final String filePath, final Context context) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.MediaColumns.DATA, filePath);
		context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// Stored under the same "index" key that onActivityCreated reads back.
		outState.putInt("index", objectIndex);
	}
	
	public void SetText(){
		getActivity().getActionBar().setTitle(object.Title);
	}
	
	@Override  
	public void onDestroy(){
		super.onDestroy();
		// An image still on its way must not call back into a fragment that is gone
		Picasso.with(getActivity()).cancelRequest(img);
		// MenuList was filled in hall order starting at 6, so Hall-6 is the entry index: Hall 8
		// gives entry 2, "Town hall 8", the grid's title.
		Utils.AppTitle = Utils.MenuList.get(MenuFragment.Hall-6).Name;
		getActivity().getActionBar().setTitle(Utils.AppTitle);
	}
}
