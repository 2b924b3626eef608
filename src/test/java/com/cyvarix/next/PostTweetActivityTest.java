/*
 * Tests sharing a headline on Twitter through the tweet screen, against StubServer. Each test
 * launches the start screen, opens the first headline and picks the Twitter share option. Sign-in
 * is completed by approveSignIn, which plays the browser's part. Posts are checked through the
 * server's timeline JSON. Two tests set a logged-in state with a token that was never granted, to
 * reach the post failure paths, and two switch the server offline. Those reset the offline switch
 * in a finally block, so a failing assertion does not leave it on.
 */
package com.cyvarix.next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PostTweetActivityTest {

	/** Shares the first headline on Twitter from its article screen. */
	private static PostTweetActivity shareFirstHeadline(next start) {
		ArticleDetailActivity article = Ui.openHeadline(start, 0);
		article.findViewById(R.id.articledetailactivity_share_button).performClick();
		// Share option 2 is Twitter.
		Ui.share(2);
		return Ui.follow(article, PostTweetActivity.class);
	}

	/** The browser's part: the user approves on the authorize page the WebView shows, which leads to the callback URL. */
	private static void approveSignIn(PostTweetActivity activity) throws Exception {
		WebView web = (WebView) activity.findViewById(R.id.posttweetactivity_twitterlogin_webview);
		Ui.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		// The shadow WebView only records the URL it was given, so the test requests the authorize
		// page itself, with redirects turned off.
		HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		authorize.setInstanceFollowRedirects(false);
		assertEquals(302, authorize.getResponseCode());
		// The redirect target is passed to the WebView client as if the WebView had loaded it,
		// which is how the screen sees the callback.
		shadowOf(web).getWebViewClient().onLoadResource(web, authorize.getHeaderField("Location"));
	}

	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// The "\A" delimiter matches only at the start of input, so next returns the whole
			// body.
			return s.useDelimiter("\\A").next();
		}
	}

	private static EditText tweetText(PostTweetActivity activity) {
		EditText text = (EditText) activity.findViewById(R.id.posttweetactivity_tweetedit_text);
		// The edit box becomes visible only when the screen is ready to post.
		Ui.waitFor(() -> activity.findViewById(R.id.posttweetactivity_tweetedit_container).getVisibility() == View.VISIBLE);
		return text;
	}

	@Test
	public void signsInShortensTheLinkAndPosts() throws Exception {
		next start = Ui.launch();
		PostTweetActivity activity = shareFirstHeadline(start);
		approveSignIn(activity);
		// the access token is fetched off the main thread, which goes on at once
		assertFalse(AppProperties.getSingleInstance().getTwitterLoggedIn());
		Ui.waitFor(() -> ShadowToast.showedToast("Twitter login successful."));
		assertTrue(AppProperties.getSingleInstance().getTwitterLoggedIn());
		assertEquals(R.drawable.twitter_logout_background, twitterButton(start));

		EditText text = tweetText(activity);
		String tweet = text.getText().toString();
		// The tweet is the title, a shortened link and a trailing space.
		assertTrue(tweet, tweet.matches("City council passes new budget http://bit\\.ly/\\w+ "));
		// The counter is 140 minus the tweet's length, so a 52-character tweet shows "88
		// characters remaining".
		assertEquals((140 - tweet.length()) + " characters remaining", Ui.text(activity.getWindow().getDecorView(), R.id.posttweetactivity_tweetedit_count));

		text.setText(tweet + "#budget");
		activity.findViewById(R.id.posttweetactivity_post_tweet_button).performClick();
		Ui.idle();
		// the post goes off the main thread: the screen stays until the answer comes
		assertFalse(activity.isFinishing());
		Ui.waitFor(activity::isFinishing);
		assertEquals("Twitter post successful.", ShadowToast.getTextOfLatestToast());
		// The edited text, including the appended hashtag, should appear on the account's
		// timeline.
		assertTrue(get("http://www.twitter.com/statuses/user_timeline/nextreader.json").contains(tweet + "#budget"));

		start.findViewById(R.id.main_twitter_button).performClick();
		// Once logged in, the start screen's Twitter button logs out.
		Ui.idle();
		assertFalse(AppProperties.getSingleInstance().getTwitterLoggedIn());
		assertEquals(R.drawable.twitter_login_background, twitterButton(start));
	}

	private static int twitterButton(next start) {
		return Ui.background(start.findViewById(R.id.main_twitter_button));
	}

	@Test
	public void aSignInThatCannotStartIsSaid() {
		next start = Ui.launch();
		StubServer.setOffline(true);
		try {
			PostTweetActivity activity = shareFirstHeadline(start);
			// Offline, the request for a sign-in token fails, and the screen closes with a failure
			// toast.
			Ui.waitFor(activity::isFinishing);
			assertEquals("Twitter login failed.", ShadowToast.getTextOfLatestToast());
		} finally {
			StubServer.setOffline(false);
		}
	}

	@Test
	public void aPostThatCannotBeSentSaysWhy() {
		next start = Ui.launch();
		AppProperties.getSingleInstance().setTwitterLoggedIn(true);
		// The token was never granted, so the post cannot succeed even though the app thinks it is
		// logged in.
		AppProperties.getSingleInstance().getTwitterOAuthConsumer().setTokenWithSecret("never-granted", "secret");
		PostTweetActivity activity = shareFirstHeadline(start);
		tweetText(activity);
		// Going offline only after the edit box is ready makes the post itself fail, and the alert
		// must not show "null" as its message.
		StubServer.setOffline(true);
		try {
			activity.findViewById(R.id.posttweetactivity_post_tweet_button).performClick();
			Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
			assertFalse(message, message.contains("null"));
		} finally {
			StubServer.setOffline(false);
		}
	}

	@Test
	public void aRefusedPostOffersToSignInAgain() throws Exception {
		next start = Ui.launch();
		AppProperties.getSingleInstance().setTwitterLoggedIn(true);
		AppProperties.getSingleInstance().getTwitterOAuthConsumer().setTokenWithSecret("never-granted", "secret");
		PostTweetActivity activity = shareFirstHeadline(start);
		tweetText(activity);
		activity.findViewById(R.id.posttweetactivity_post_tweet_button).performClick();
		Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Twitter sharing failed.", shadowOf(failed).getTitle().toString());
		// A refused post logs the app out, and the timeline shows nothing was posted.
		assertFalse(AppProperties.getSingleInstance().getTwitterLoggedIn());
		assertFalse(get("http://www.twitter.com/statuses/user_timeline/nextreader.json").contains("City council passes new budget"));

		// The positive button starts sign-in again, so the WebView is shown loading the authorize
		// page with a new token.
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		WebView web = (WebView) activity.findViewById(R.id.posttweetactivity_twitterlogin_webview);
		Ui.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://api.twitter.com/oauth/authorize?oauth_token="));
	}
}
