/*
 * Drives the Twitter screen reached through the start screen's tweets button: the latest list with
 * its detail view, the people and lists tabs with the timelines they open, avatars in reused rows,
 * copies kept on the card and error toasts. Feeds load on worker threads, so every list is read
 * only after Ui.waitFor sees the expected row count. The fields start and tweets are set before
 * each test; openTweets replaces tweets whenever a test reopens the screen, and every helper then
 * acts on the newest activity. Back is sent as a key-down to the activity, and each press is
 * expected to close only the innermost open panel.
 */
package com.cyvarix.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TweetsActivityTest {
	/**
	 * Kept so the offline test can reopen the tweets screen from the same launcher after finishing
	 * it.
	 */
	private next start;
	private TweetsActivity tweets;

	@Before
	public void openTweetsFromStart() {
		start = Ui.launch();
		openTweets();
	}

	private void openTweets() {
		start.findViewById(R.id.main_tweets_button).performClick();
		// Throws an AssertionError unless TweetsActivity is the activity the start screen started
		// last.
		tweets = Ui.follow(start, TweetsActivity.class);
	}

	private String text(int id) {
		return Ui.text(tweets.getWindow().getDecorView(), id);
	}

	private ListView list(int id, int count) {
		ListView list = (ListView) tweets.findViewById(id);
		// Waits for an adapter with exactly count rows; a feed of any other length ends in a
		// timeout.
		Ui.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		return list;
	}

	private void back() {
		// Only a key-down is sent, and it goes straight to the activity.
		tweets.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static boolean avatarShown(View row) {
		// An avatar counts as shown once the row's progress bar is hidden.
		return row.findViewById(R.id.featuredtweetlistrowthumbnailprogressbar).getVisibility() == View.GONE;
	}

	private ListView openFrom(int listId, int rows, int position) {
		// Taps the row only after the list holds rows entries, then waits for the timeline pane;
		// that timeline's own rows may still be loading.
		shadowOf(list(listId, rows)).performItemClick(position);
		Ui.waitFor(() -> tweets.findViewById(R.id.userlisttweets_container).getVisibility() == View.VISIBLE);
		return (ListView) tweets.findViewById(R.id.userlisttweets_list);
	}

	@Test
	public void latestOpensATweetsDetailAndSteps() {
		// The latest feed holds five tweets, the first by samortiz.
		ListView latest = list(R.id.tweetsfeaturedlist, 5);
		shadowOf(latest).performItemClick(0);
		Ui.idle();
		assertEquals(View.VISIBLE, tweets.findViewById(R.id.detailtweetview_container).getVisibility());
		assertEquals("samortiz", text(R.id.detailtweetview_userscreenname));
		assertEquals("What a final! Full story soon.", text(R.id.detailtweetview_text));
		// Next steps to the following tweet in the latest list's order.
		tweets.findViewById(R.id.detailtweetview_next).performClick();
		Ui.idle();
		assertEquals("Council passes the budget after six hours of debate.", text(R.id.detailtweetview_text));
		tweets.findViewById(R.id.detailtweetview_infobutton).performClick();
		Ui.idle();
		assertEquals(View.VISIBLE, tweets.findViewById(R.id.detailtweetview_info).getVisibility());
		assertEquals("Ana Ruiz", text(R.id.detailtweetview_infoline1));
		// The first back closes only the info panel; the second closes the detail view.
		back();
		assertEquals(View.GONE, tweets.findViewById(R.id.detailtweetview_info).getVisibility());
		back();
		assertEquals(View.GONE, tweets.findViewById(R.id.detailtweetview_container).getVisibility());
	}

	@Test
	public void aRecycledRowShowsNoOtherUsersPhoto() {
		ListView latest = list(R.id.tweetsfeaturedlist, 5);
		View row = latest.getAdapter().getView(0, null, latest);
		// The row is first built without a convertView, then passed back as one, so the same View
		// ends up holding item 0's avatar.
		Ui.waitFor(() -> avatarShown(latest.getAdapter().getView(0, row, latest)));
		assertNotNull(Ui.bitmap(row, R.id.featuredtweetlistrowthumbnail));
		((TweetItem) latest.getAdapter().getItem(1)).set_user_profile_image_url("http://twitter.com/images/nobody-yet.png");
		// After item 1 is given a different image URL, rebinding the same row to it must drop item
		// 0's bitmap and show the progress bar again.
		latest.getAdapter().getView(1, row, latest);
		assertNull(Ui.bitmap(row, R.id.featuredtweetlistrowthumbnail));
		assertFalse(avatarShown(row));
	}

	@Test
	public void peopleOpensAPersonsTimeline() {
		tweets.findViewById(R.id.tweets_submenu_people).performClick();
		// Position 1 of the five people opens Ana Ruiz's timeline, whose banner reads "ANARUIZ".
		ListView timeline = openFrom(R.id.tweetspeoplelist, 5, 1);
		assertEquals("ANARUIZ", text(R.id.userlisttweets_sectionbanner));
		// The timeline fills after its pane appears, so the rows and then both avatars are awaited
		// separately.
		Ui.waitFor(() -> timeline.getAdapter().getCount() == 2);
		assertEquals("Council passes the budget after six hours of debate.", ((TweetItem) timeline.getAdapter().getItem(0)).get_text());
		Ui.waitFor(() -> timeline.getChildCount() == 2 && avatarShown(timeline.getChildAt(0)) && avatarShown(timeline.getChildAt(1)));
		back();
		// Back closes the timeline and leaves the people list showing.
		assertEquals(View.GONE, tweets.findViewById(R.id.userlisttweets_container).getVisibility());
		assertEquals(View.VISIBLE, tweets.findViewById(R.id.tweetspeoplelist_container).getVisibility());
	}

	@Test
	public void listsOpensAListsTweets() {
		tweets.findViewById(R.id.tweets_submenu_lists).performClick();
		// Position 2 of the four lists opens a list of two tweets.
		ListView sportsDesk = openFrom(R.id.tweetslistslist, 4, 2);
		Ui.waitFor(() -> sportsDesk.getAdapter().getCount() == 2);
		assertEquals("Eight thousand runners at the marathon start line.", ((TweetItem) sportsDesk.getAdapter().getItem(1)).get_text());
	}

	@Test
	public void withoutNetworkTheCopiesOnTheCardAreShownElseTheFailureIsSaid() {
		// Loading both feeds online first leaves their copies on the card.
		list(R.id.tweetsfeaturedlist, 5);
		tweets.findViewById(R.id.tweets_submenu_people).performClick();
		list(R.id.tweetspeoplelist, 5);
		tweets.finish();
		StubServer.setOffline(true);
		try {
			openTweets();
			// Offline, the reopened screen still lists five tweets, read from the card copies, and
			// a refresh keeps it working until its spinner hides.
			list(R.id.tweetsfeaturedlist, 5);
			tweets.findViewById(R.id.tweets_refresh_button).performClick();
			Ui.waitFor(() -> tweets.findViewById(R.id.tweetsfeaturedlist_twirly).getVisibility() == View.GONE);
			tweets.findViewById(R.id.tweets_submenu_people).performClick();
			list(R.id.tweetspeoplelist, 5);
			tweets.finish();

			// With every copy deleted, the next opening has nothing to show and must report the
			// failure.
			for (File copy : new File(Environment.getExternalStorageDirectory(), "next/twitter").listFiles()) copy.delete();
			openTweets();
			Ui.waitFor(() -> tweets.findViewById(R.id.tweetsfeaturedlist_twirly).getVisibility() == View.GONE);
			assertTrue(ShadowToast.showedToast("Cannot load Twitter data."));
		} finally {
			StubServer.setOffline(false);
		}
	}

	@Test
	public void aTwitterErrorIsShown() {
		tweets.findViewById(R.id.tweets_submenu_lists).performClick();
		// Position 3 of the lists gets an error reply, and its message "Not found" becomes the
		// latest toast.
		shadowOf(list(R.id.tweetslistslist, 4)).performItemClick(3);
		Ui.waitFor(() -> "Not found".equals(ShadowToast.getTextOfLatestToast()));
	}
}
