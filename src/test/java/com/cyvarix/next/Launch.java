/*
 * Starts the activity that the package manager reports as the app's launcher, with StubServer
 * running and external storage mounted. It then prints the texts in the window and saves the
 * rendered window as a PNG in target. The test is considered ready once the headline list has rows
 * and every headline that names a thumbnail has its bitmap. The wait condition, picturesLoaded,
 * reads each item from the list's adapter. Printing walks the view tree depth first and skips any
 * branch that is not shown.
 */
package com.cyvarix.next;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.StubServer;

/** The launch example: starts the app's launcher activity on the stand-ins, prints its texts and saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void launch() throws Exception {
		// The server is started before the activity, so the activity's first requests can reach
		// it.
		StubServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The launcher class is found from the launch intent, so the test does not hard-code which
		// activity it is.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
		// The headline ListView is the first child of the main_headlines container.
		final ListView headlines = (ListView) ((ViewGroup) activity.findViewById(R.id.main_headlines)).getChildAt(0);
		Ui.waitFor(() -> headlines.getChildCount() > 0 && picturesLoaded(headlines));

		View root = activity.getWindow().getDecorView();
		System.out.println("Started " + launcher.getName() + ":");
		print(root);
		// The bitmap is sized to the laid-out decor view, and native graphics mode makes draw
		// produce real pixels.
		Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screenshot));
		// Try-with-resources closes the file even if compress throws, and the target directory has
		// to exist already.
		try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
			screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/launch.png");
	}

	/** Whether every headline that names a picture has it (the lead picture on the first row). */
	private static boolean picturesLoaded(ListView headlines) {
		// An empty adapter yields true, which is why the caller also requires at least one child
		// row.
		for (int i = 0; i < headlines.getAdapter().getCount(); i++) {
			ArticleItem item = (ArticleItem) headlines.getAdapter().getItem(i);
			// An empty thumbnail name means no picture is expected, so only a named picture whose
			// bitmap is still null makes the result false.
			if (i == 0 ? !item.get_lead_thumbnail().isEmpty() && item.get_lead_thumbnailbitmap() == null
					: !item.get_thumbnail().isEmpty() && item.get_thumbnailbitmap() == null) return false;
		}
		return true;
	}

	private static void print(View view) {
		// A hidden view is skipped together with its whole subtree.
		if (!view.isShown()) return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			String shown = text.getText().length() > 0 ? text.getText().toString() : "";
			// An empty field falls back to its hint in brackets, so an empty box with hint
			// "Search" prints "[Search]".
			if (shown.isEmpty() && text.getHint() != null) shown = "[" + text.getHint() + "]";
			if (!shown.isEmpty()) System.out.println("  " + shown);
		}
		if (view instanceof ViewGroup) {
			// Children are visited in index order, so the output follows the layout from top to
			// bottom.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
