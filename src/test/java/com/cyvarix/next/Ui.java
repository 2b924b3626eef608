package com.cyvarix.next;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.Facebook;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.StubServer;

/** Drives the app as its user would: starts it on the stand-ins, lets worker threads finish while the main looper runs. */
final class Ui {
	/**
	 * Runs only what is already queued on the main looper; worker threads are not waited for.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Checks up to 20000 ms, idling the main looper before each check and sleeping 20 ms between
	 * checks so worker threads progress. A timeout throws AssertionError.
	 */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			sleep(20);
		}
	}

	/** Lets worker threads run while the main looper does not. */
	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the launcher as in a new process (SD card mounted, nobody signed in), once its first headlines are listed. */
	static next launch() {
		// Only the first launch in a JVM starts the server; later calls return at once.
		StubServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Set on every launch so that no test depends on settings left by an earlier launch in the
		// same process.
		AppProperties.getSingleInstance().setFacebook(new Facebook());
		AppProperties.getSingleInstance().setTwitterLoggedIn(false);
		AppProperties.getSingleInstance().setFirstTimeLoadingTwitterFeaturedListFeed(true);
		next activity = Robolectric.buildActivity(next.class).setup().get();
		waitFor(() -> headlines(activity).getAdapter().getCount() > 0);
		return activity;
	}

	/** Mounts the SD card and tells the screens so, as the system does. */
	static void mountCard(Context context) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		idle();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The bitmap an image view in the given row shows, or null. */
	static Bitmap bitmap(View row, int id) {
		Drawable image = ((ImageView) row.findViewById(id)).getDrawable();
		// Any drawable other than a BitmapDrawable throws ClassCastException here.
		return image == null ? null : ((BitmapDrawable) image).getBitmap();
	}

	/** The drawable resource a view's background was made from. */
	static int background(View view) {
		return created(view.getBackground());
	}

	/** The drawable resource a drawable was made from. */
	static int created(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}

	static ListView headlines(next activity) {
		// The headline list is the first child of the main_headlines container.
		return (ListView) ((ViewGroup) activity.findViewById(R.id.main_headlines)).getChildAt(0);
	}

	/** Starts the activity that the given one started last. */
	static <T extends Activity> T follow(Activity from, Class<T> expected) {
		return start(from, expected).get();
	}

	/** As follow, keeping the controller that moves the activity through its later lifecycle. */
	static <T extends Activity> ActivityController<T> start(Activity from, Class<T> expected) {
		idle();
		// Robolectric removes the intent it returns, so each started activity can be followed only
		// once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
			throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
		}
		// setup takes the activity through create, start and resume.
		return Robolectric.buildActivity(expected, intent).setup();
	}

	/** Taps a headline of the start screen and opens the article screen it starts. */
	static ArticleDetailActivity openHeadline(next activity, int position) {
		shadowOf(headlines(activity)).performItemClick(position);
		return follow(activity, ArticleDetailActivity.class);
	}

	/** Chooses an entry of the "Share via" dialog shown last. */
	static void share(int position) {
		idle();
		// Only the dialog shown last is searched for the sharing list.
		Dialog dialog = ShadowDialog.getLatestDialog();
		shadowOf((ListView) dialog.findViewById(R.id.sharinglist)).performItemClick(position);
		idle();
	}
}
