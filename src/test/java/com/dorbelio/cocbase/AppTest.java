/*
 * Each test starts a fresh StubServer on a free port over the shipped data, points Utils at it,
 * clears Picasso's shared instance and starts MainActivity, waiting until the campaigns have
 * loaded. The After step stops the server. Tests drive the app through its views, options menu
 * items and synthetic touch events. They wait with Idle, which pumps the main looper and sleeps so
 * background requests and server threads can finish. What the app loaded is checked through the
 * static state in Utils (ObjectList, CampaignList, MenuList, CountEvent). Most tests use hall 8,
 * whose list is a campaign followed by three bases.
 */
package com.dorbelio.cocbase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lib.common.Utils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import stub.StubServer;

/**
 * Each job from MainActivity as the app starts it, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class AppTest {
	/**
	 * Created in Start with port 0, so the system picks a free port, which Port reads back.
	 */
	StubServer Server;
	/**
	 * Kept so the recreate test can rebuild the activity through the same controller.
	 */
	ActivityController<MainActivity> controller;
	/**
	 * Reassigned after a recreate, so the helpers that read it see the new instance.
	 */
	MainActivity activity;

	// Android's own Back, which Robolectric's shadow replaces with finish()
	@ForType(Activity.class)
	interface RealBack {
		/**
		 * Reached through reflector, so a Back press runs Activity's own method rather than
		 * MainActivity's override. The tests use it to step from a detail back to its hall.
		 */
		@Direct void onBackPressed();
	}

	@Before
	public void Start() throws Exception {
		// The shipped data folder. The upload test restarts through the overload with a copied
		// folder, so its writes leave these files unchanged.
		Start(new File("stubs/data"));
	}

	void Start(File data) throws Exception {
		Server = new StubServer(data, 0);
		// Set before the activity is built, because its first requests go out during setup.
		Utils.IsLocalServer = true;
		Utils.LocalServer = "127.0.0.1:" + Server.Port();
		// Picasso keeps its instance in a static field that outlives a test. Clearing it makes
		// this test's first load build a new instance rather than reuse one tied to an earlier
		// activity.
		Field singleton = Picasso.class.getDeclaredField("singleton");
		singleton.setAccessible(true);
		singleton.set(null, null);
		// setup drives create, start and resume, and this starts the app's first requests.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		Idle(() -> Utils.CampaignList.size() > 0);
	}

	@After
	public void Stop() {
		Server.Stop();
	}

	// Runs the main looper and Picasso's delayed posts until done holds
	void Idle(BooleanSupplier done) throws InterruptedException {
		// At most 300 rounds, each advancing 50 ms of looper time and sleeping 10 ms of real time.
		// A condition that never holds fails after at least 3 s of real sleep.
		for (int i = 0; i < 300; i++) {
			// idle runs what is due now, such as callbacks posted by finished requests. idleFor
			// then moves the clock so delayed posts come due, and the sleep gives worker and
			// server threads real time.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		fail("timed out");
	}

	/**
	 * Hall buttons are found by resource name, LayoutHall6 to LayoutHall11, because the number is
	 * a parameter.
	 */
	GridView OpenHall(int hall) throws Exception {
		activity.findViewById(IdByName("LayoutHall" + hall)).performClick();
		// Waits for grid children and not just the grid, since the grid can exist before its list
		// arrives.
		Idle(() -> activity.findViewById(R.id.grid_view) != null && ((GridView)activity.findViewById(R.id.grid_view)).getChildCount() > 0);
		return activity.findViewById(R.id.grid_view);
	}

	int IdByName(String name) {
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	// Opens the first base that is not a campaign and waits for its image
	DetailFragment OpenBase(GridView grid) throws Exception {
		// When the campaign holds tile 0, tile 1 is the first base; otherwise tile 0 is.
		int index = ((CocBase)Utils.ObjectList.get(0)).IsAds ? 1 : 0;
		grid.getChildAt(index).performClick();
		Idle(() -> activity.getFragmentManager().findFragmentByTag("DetailFragment") != null);
		DetailFragment detail = (DetailFragment)activity.getFragmentManager().findFragmentByTag("DetailFragment");
		// Waits for the image and for the hidden progress bar, so callers see a finished load.
		Idle(() -> detail.img.getDrawable() != null && detail.Progress.getVisibility() != View.VISIBLE);
		return detail;
	}

	void ClickMenu(String title) {
		// Builds the options menu as the activity would, then clicks each item with a matching
		// title, running its handler. A title with no match clicks nothing.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().equals(title))
				((RoboMenuItem)menu.getItem(i)).click();
	}

	String Title() {
		return activity.getActionBar().getTitle().toString();
	}

	@Test
	public void MenuOpensWithHallsAndCampaigns() {
		assertEquals(activity.getString(R.string.app_name), Title());
		// Halls run from 6 to 11, so MenuList index 5 is hall 11 (6 + 5).
		for (int hall = 6; hall <= 11; hall++)
			assertNotNull(activity.findViewById(IdByName("LayoutHall" + hall)));
		assertEquals("Town hall 11", Utils.MenuList.get(5).Name);
		assertEquals("com.example.castlegame", Utils.CampaignList.get(0).Package);
	}

	@Test
	public void HallShowsItsBasesWithTheCampaign() throws Exception {
		GridView grid = OpenHall(8);
		assertEquals("Town hall 8", Title());
		// Four entries: the campaign plus three bases.
		assertEquals(4, grid.getAdapter().getCount());
		// With four entries or fewer the campaign goes first
		CocBase campaign = (CocBase)Utils.ObjectList.get(0);
		// The campaign's icon path resolves under the config server's Common folder.
		assertTrue(campaign.IsAds);
		assertTrue(campaign.Icon.endsWith("/Tools/Common/icons/game.png"));
		String users = "";
		for (int i = 0; i < grid.getChildCount(); i++)
			users += ((TextView)grid.getChildAt(i).findViewById(R.id.txtName)).getText() + " ";
		assertTrue(users.contains("Anna") && users.contains("Ben") && users.contains("Chen") && users.contains("Admin"));
	}

	@Test
	public void FailedHallRequestLeavesGridEmpty() throws Exception {
		// With the server gone the hall request fails. The progress bar ends INVISIBLE, the grid
		// gets no adapter and ObjectList stays empty.
		Server.Stop();
		activity.findViewById(R.id.LayoutHall8).performClick();
		Idle(() -> activity.findViewById(R.id.progressGrid) != null
				&& activity.findViewById(R.id.progressGrid).getVisibility() == View.INVISIBLE);
		assertNull(((GridView)activity.findViewById(R.id.grid_view)).getAdapter());
		assertEquals(0, Utils.ObjectList.size());
	}

	@Test
	public void BaseOpensItsDetail() throws Exception {
		DetailFragment detail = OpenBase(OpenHall(8));
		// The action bar shows the opened base's title.
		assertEquals(detail.object.Title, Title());
		// The image URL ends with hall 8's image folder plus the URL's own file name.
		assertTrue(detail.object.Image.endsWith("/Tools/CocBase/images/8/image/" + detail.object.Image.replaceAll(".*/", "")));
	}

	@Test
	public void FailedImageSaysSoAndShareShowsAnError() throws Exception {
		GridView grid = OpenHall(8);
		// Stopped after the grid loaded, so only the image fetch fails. Share then has no image,
		// shows an error dialog and starts nothing.
		Server.Stop();
		// Tile 1 is the first base after the campaign.
		grid.getChildAt(1).performClick();
		Idle(() -> "Could not load this base.".equals(ShadowToast.getTextOfLatestToast()));
		ClickMenu("Share");
		assertEquals("Error!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void LeavingBeforeTheImageArrives() throws Exception {
		GridView grid = OpenHall(8);
		grid.getChildAt(1).performClick();
		// One idle opens the detail and starts its image request. Back then leaves before the
		// answer, and the loop lets the late answer land. The hall title must survive it.
		shadowOf(Looper.getMainLooper()).idle();
		reflector(RealBack.class, activity).onBackPressed();
		// The image arrives after its screen is gone
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
		assertEquals("Town hall 8", Title());
	}

	@Test
	public void RecreatedActivityKeepsItsScreens() throws Exception {
		OpenBase(OpenHall(8));
		activity.findViewById(R.id.btnRight).performClick();
		// Back stack depth after one Next, to compare after the rebuild.
		int entries = activity.getFragmentManager().getBackStackEntryCount();
		// recreate destroys and rebuilds the activity. The checks below expect the stack depth,
		// the detail's index (2, one Next after 1), its title and the Up arrow to come back.
		activity = controller.recreate().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(entries, activity.getFragmentManager().getBackStackEntryCount());
		assertEquals(2, ((DetailFragment)activity.getFragmentManager().findFragmentByTag("DetailFragment")).objectIndex);
		assertEquals(((CocBase)Utils.ObjectList.get(2)).Title, Title());
		assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		reflector(RealBack.class, activity).onBackPressed();
		// Back from the restored detail leads to a hall grid that loads its tiles again.
		Idle(() -> activity.findViewById(R.id.grid_view) != null && ((GridView)activity.findViewById(R.id.grid_view)).getChildCount() > 0);
		assertEquals("Town hall 8", Title());
	}

	@Test
	public void NextAndPreviousWrapAndSkipTheCampaign() throws Exception {
		DetailFragment detail = OpenBase(OpenHall(8));
		// Entries: the campaign at 0, then three bases
		assertEquals(1, detail.objectIndex);
		// Each Previous or Next adds one to CountEvent, so two clicks add two.
		int events = Utils.CountEvent;
		// Previous from 1 wraps to 3, and Next from 3 wraps back to 1. Neither lands on the
		// campaign at 0.
		activity.findViewById(R.id.btnLeft).performClick();
		assertEquals(3, detail.objectIndex);
		activity.findViewById(R.id.btnRight).performClick();
		assertEquals(1, detail.objectIndex);
		assertEquals(events + 2, Utils.CountEvent);
		// The title follows the base change later, so it is awaited rather than asserted at once.
		Idle(() -> Title().equals(((CocBase)Utils.ObjectList.get(1)).Title));
	}

	@Test
	public void PinchZoomsAndNextBaseStartsFitted() throws Exception {
		DetailFragment detail = OpenBase(OpenHall(8));
		TouchImageView img = detail.img;
		// Matrix value 0 is the x scale, here the fit scale with no zoom.
		float fitted = Scale(img);
		long t = SystemClock.uptimeMillis();
		img.dispatchTouchEvent(Touch(t, MotionEvent.ACTION_DOWN, 1, 300));
		// The second finger goes down. Its pointer index 1 is packed into the action by shifting.
		img.dispatchTouchEvent(Touch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 300));
		// The spread grows from 300 to 550, so the fingers end 550/300, about 1.83 times, as far
		// apart. That is enough to pass 1.5 times the fit.
		for (int step = 1; step <= 5; step++)
			img.dispatchTouchEvent(Touch(t + step * 20, MotionEvent.ACTION_MOVE, 2, 300 + step * 50));
		assertTrue(Scale(img) > fitted * 1.5);
		// One finger pans the zoomed image
		img.dispatchTouchEvent(Touch(t + 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 550));
		float[] before = new float[9];
		img.getImageMatrix().getValues(before);
		// One finger with spread 470 sits at x = 400 - 235 = 165, a move of 40 from 125. So the x
		// translation, matrix value 2, grows by 40.
		img.dispatchTouchEvent(Touch(t + 220, MotionEvent.ACTION_MOVE, 1, 470));
		float[] after = new float[9];
		img.getImageMatrix().getValues(after);
		assertEquals(before[2] + 40, after[2], 0.01);
		// The same view shows the next base, and the check expects the fit scale again rather than
		// the earlier zoom.
		activity.findViewById(R.id.btnRight).performClick();
		Idle(() -> img.getDrawable() != null);
		assertEquals(fitted, Scale(img), 0.001);
	}

	static float Scale(TouchImageView img) {
		float[] values = new float[9];
		img.getImageMatrix().getValues(values);
		return values[0];
	}

	// Fingers at x = 400 - spread / 2 and, when there are two, x = 400 + spread / 2
	static MotionEvent Touch(long time, int action, int fingers, int spread) {
		// Pointer ids equal their indexes and every y is 400. For example, two fingers with spread
		// 300 sit at x = 250 and x = 550.
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 400 + (i == 0 ? -spread : spread) / 2f;
			coords[i].y = 400;
		}
		// Zero meta state and buttons, precision 1, and device, edge flags, source and flags all
		// 0.
		return MotionEvent.obtain(time, time, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void CampaignAndRateOpenTheStore() throws Exception {
		GridView grid = OpenHall(8);
		grid.getChildAt(0).performClick();
		// The campaign tile opens the store page for its package through a market URI.
		assertEquals("market://details?id=com.example.castlegame", shadowOf(activity).getNextStartedActivity().getDataString());
		// Returns to the earlier screen before the menu is used.
		activity.getFragmentManager().popBackStackImmediate();
		ClickMenu("Rate");
		// The rate link carries the app's own package plus a time parameter whose value varies, so
		// only the prefix is checked.
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://details?id=com.dorbelio.cocbase&time="));
	}

	@Test
	public void ShareWritesTheImageAndOffersIt() throws Exception {
		OpenBase(OpenHall(8));
		ClickMenu("Share");
		// Share goes through a chooser. The wrapped intent carries the image as a stream and a
		// text with the app's store id.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		File file = new File(((Uri)share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The image is written into a folder named CocMap, and the file is not empty.
		assertEquals("CocMap", file.getParentFile().getName());
		assertTrue(file.length() > 0);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.dorbelio.cocbase"));
	}

	@Test
	public void BackAndHomeNavigate() throws Exception {
		OpenBase(OpenHall(9));
		reflector(RealBack.class, activity).onBackPressed();
		Idle(() -> activity.findViewById(R.id.grid_view) != null);
		assertEquals("Town hall 9", Title());
		// Home goes back to the menu and no further
		for (int i = 0; i < 2; i++) {
			// Two Home presses from a hall: the first reaches the menu and the second stays there,
			// as the hall 6 button shows.
			activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(activity.findViewById(R.id.LayoutHall6));
		// At the menu the activity's own Back asks first. Only OK on the dialog finishes the
		// activity.
		activity.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to exit?", shadowOf(exit).getMessage());
		assertFalse(activity.isFinishing());
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void EventsAtTheMaximumReset() throws Exception {
		// Three below the maximum. Opening a hall adds three, which reaches MAX_COUNT_EVENT, and
		// the counter goes back to 0.
		Utils.CountEvent = Utils.MAX_COUNT_EVENT - 3;
		// A hall counts two, its back-stack change one
		OpenHall(6);
		assertEquals(0, Utils.CountEvent);
	}

	// Robolectric's legacy graphics can't decode the picked file for the preview
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Test
	public void UploadedBaseAppearsInItsHall() throws Exception {
		// An upload writes into the server's data folder and its index.txt. So the server restarts
		// over a temporary copy that mirrors stubs/data path by path.
		Stop();
		Path data = Files.createTempDirectory("stub");
		try (Stream<Path> files = Files.walk(Path.of("stubs/data"))) {
			for (Path from : (Iterable<Path>)files::iterator)
				Files.copy(from, data.resolve(Path.of("stubs/data").relativize(from).toString()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		Start(data.toFile());
		ClickMenu("Upload");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Upload your base", Title());
		((TextView)activity.findViewById(R.id.txtUser)).setText("Fay");
		// A name but no title: only the title message is shown.
		activity.findViewById(R.id.btnSend).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Please give the base a title.", ShadowToast.getTextOfLatestToast());
		((TextView)activity.findViewById(R.id.txtTitle)).setText("Fresh wall");
		((Spinner)activity.findViewById(R.id.spinHall)).setSelection(5);
		// An image whose stream breaks partway is not reported as sent
		Uri broken = Uri.parse("content://images/broken");
		// This content URI yields 100 zero bytes and then throws, so the upload breaks partway and
		// must be reported as not sent.
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(broken, () -> new InputStream() {
			int n;
			public int read() throws IOException {
				if (n++ >= 100)
					throw new IOException("dropped");
				return 0;
			}
		});
		activity.findViewById(R.id.btnPick).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Hands the chooser's result to the fragment as the system would.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(broken));
		activity.findViewById(R.id.btnSend).performClick();
		Idle(() -> "Could not send your base.".equals(ShadowToast.getTextOfLatestToast()));
		activity.findViewById(R.id.btnPick).performClick();
		pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// A real hall 8 image file from the copied data is picked this time.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(data.resolve("images/8/image/a.png").toFile())));
		activity.findViewById(R.id.btnSend).performClick();
		Idle(() -> "Your base was sent.".equals(ShadowToast.getTextOfLatestToast()));
		activity.getFragmentManager().popBackStackImmediate();
		// The spinner was set to position 5, which is hall 11. Index 1 holds the upload because
		// the campaign comes first in this short list.
		OpenHall(11);
		assertEquals("Fresh wall", ((CocBase)Utils.ObjectList.get(1)).Title);
		assertEquals("Fay", ((CocBase)Utils.ObjectList.get(1)).User);
	}
}
