/*
 * Collects an uploader name, a base title, a hall and a device image, then posts the image to the
 * data server. onActivityCreated wires the form and two buttons: Pick starts a content chooser
 * whose result lands in ImageUri and the preview, and Send checks the fields and then posts. The
 * picked URI lives only in this fragment, so Send can post only after a successful pick. The
 * upload runs on a new thread that copies the picked stream into the request body, and a toast
 * reports the outcome.
 */
package com.dorbelio.cocbase;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.lib.common.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Upload form: the uploader's name, the base's title, its hall and an image picked on the device,
 * sent as one POST to the data server.
 */
public class UploadFragment extends Fragment{
	/**
	 * Request code that onActivityResult matches, so other results routed to this fragment are
	 * ignored.
	 */
	static final int PICK_IMAGE = 1;
	EditText TextUser;
	EditText TextTitle;
	Spinner SpinHall;
	ImageView ImagePreview;
	/**
	 * Null until a pick succeeds, and Send refuses to post while it is null.
	 */
	Uri ImageUri;
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.upload, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Found through the activity's view tree, which holds this fragment's inflated layout by
		// this point in the lifecycle.
		TextUser = (EditText)getActivity().findViewById(R.id.txtUser);
		TextTitle = (EditText)getActivity().findViewById(R.id.txtTitle);
		SpinHall = (Spinner)getActivity().findViewById(R.id.spinHall);
		ImagePreview = (ImageView)getActivity().findViewById(R.id.imgUpload);
		
		getActivity().findViewById(R.id.btnPick).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				// Started from the fragment, so the result comes back to this fragment's
				// onActivityResult.
				startActivityForResult(intent, PICK_IMAGE);
			}
		});
		getActivity().findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Send();
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or one with no data leaves the earlier ImageUri and preview as they
		// were.
		if(requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null){
			ImageUri = data.getData();
			ImagePreview.setImageURI(ImageUri);
		}
	}
	
	/**
	 * Sends nothing while a field is missing; otherwise posts the image off the UI thread.
	 */
	void Send(){
		final Activity activity = getActivity();
		// Trimmed, so a name of only spaces counts as missing.
		String User = TextUser.getText().toString().trim();
		String Title = TextTitle.getText().toString().trim();
		if(User.length() == 0 || Title.length() == 0 || ImageUri == null){
			// Only the first missing field is reported, checked as name, then title, then image.
			// For example, a name given with a blank title and no image gives the title message.
			Utils.ShowToast(activity, User.length() == 0 ? "Please give your name." :
				Title.length() == 0 ? "Please give the base a title." : "Please pick an image.", false);
			return;
		}
		// Halls start at 6, as the menu's buttons
		final String Url = Utils.SERVER_DATA + "upload.php?hall=" + (SpinHall.getSelectedItemPosition() + 6)
				+ "&user=" + URLEncoder.encode(User, StandardCharsets.UTF_8)
				+ "&title=" + URLEncoder.encode(Title, StandardCharsets.UTF_8)
				+ "&package=" + activity.getApplicationInfo().packageName;
		// Copied into a final local so the thread posts the image picked at click time, even if a
		// later pick changes ImageUri.
		final Uri Image = ImageUri;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays false on any exception, so an unreadable image or a network failure is
				// reported as not sent.
				boolean Sent = false;
				try {
					HttpURLConnection connection = (HttpURLConnection)new URL(Url).openConnection();
					connection.setRequestMethod("POST");
					// Needed before getOutputStream, so the image can be written as the request
					// body.
					connection.setDoOutput(true);
					InputStream is = activity.getContentResolver().openInputStream(Image);
					OutputStream os = connection.getOutputStream();
					// The whole image is written before getResponseCode sends the request and
					// waits. If the copy throws partway, the closes and the response check are
					// skipped and the catch logs the error.
					Utils.CopyStream(is, os);
					is.close();
					os.close();
					// Only HTTP 200 counts as sent. Any other code, such as 500, leaves Sent
					// false.
					Sent = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
				}
				catch (Exception ex) {
					Utils.Log("Upload Exception: " + ex.getMessage());
				}
				// Reached on both paths once the attempt ends, so the user always gets one toast
				// per send.
				Utils.ShowToast(activity, Sent ? "Your base was sent." : "Could not send your base.", true);
			}
		}).start();
	}
}
