/*
 * Lets the user sign in to Twitter through OAuth in an embedded web view, fills a tweet box with a
 * stored title and link, and posts the tweet. The link is shortened through bit.ly when that
 * works. Network calls run on plain background threads. Those threads report back to the main
 * thread through mMainHandler, either as numbered messages 500 to 506 or, for loading the login
 * page, as a posted Runnable. Tokens and the login flag live in the shared AppProperties
 * singleton, so a login outlasts this screen and a failed post clears it. The steps run in order:
 * login if needed, then shortening, then the edit box, then posting; a failed post offers a new
 * login that enters the same chain again.
 */
package com.cyvarix.next;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.cyvarix.next.util.BaseMarket;
import com.facebook.android.Util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class PostTweetActivity extends Activity {
	private final static String TAG = PostTweetActivity.class.getSimpleName();
	
    /**
     * Shared singleton that holds the OAuth consumer and provider, the tokens, the login flag and
     * the title and link to tweet; anything written here outlives this activity.
     */
    private AppProperties appProperties = AppProperties.getSingleInstance();
    /**
     * Supplies the OAuth callback URL prefix and the bit.ly login and API key.
     */
    private BaseMarket market = appProperties.getMarket();
    
	/**
	 * Created during field initialisation, so it is bound to the thread that builds the activity,
	 * and background threads use it to reach the views.
	 */
	private Handler mMainHandler = new MainHandler();
	
  	/**
  	 * Set when this screen had to start a login; once the access token arrives it triggers 503 so
  	 * composing continues, and it is cleared when used.
  	 */
  	private Boolean mPostTweetAfterLogin = false;
  	
  	private String mTweetPostStatus = null;
  	private String mTweetPostTitle = null;
  	private String mTweetPostLink = null;
  	/**
  	 * Stays null unless bit.ly answers with status_code 200, and message 504 then falls back to
  	 * the long link.
  	 */
  	private String mTweetPostLinkShortened = null;
  	/**
  	 * Filled by postTweet with the trimmed HTTP reason phrase or the exception text, and shown in
  	 * the 506 dialog.
  	 */
  	private String mTwitterPostFailedReason = null;
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back closes the screen at any stage, even in the middle of a login; the event is still
	    // passed on to the superclass.
	    if (keyCode == KeyEvent.KEYCODE_BACK)
	        finish();
	    
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        if (globals.ENABLE_LOGS)
        	Log.e(TAG, "onCreate");
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.posttweet);
		
		// Title and link are read once, into fields that 504 uses, so later changes in
		// AppProperties do not reach this instance.
		mTweetPostTitle = appProperties.getTweetPostTitle();
		mTweetPostLink = appProperties.getTweetPostLink();
		
		// Installs the web view client before twitter_login below, so the callback watcher is in
		// place when the authorization page loads.
		init_tweet_edit();

		
		// The web view and the edit box start hidden while their container stays visible; the
		// message handlers toggle the children from here on.
		findViewById(R.id.posttweetactivity_twitterlogin_webview).setVisibility(View.GONE);
		findViewById(R.id.posttweetactivity_tweetedit_container).setVisibility(View.GONE);
		
		findViewById(R.id.posttweetactivity_twitterlogin_container).setVisibility(View.VISIBLE);
		
		// If already logged in, skip straight to link shortening through 503; otherwise show the
		// web view and start the request-token step.
		if (!appProperties.getTwitterLoggedIn()) {
			mPostTweetAfterLogin = true;
			
			findViewById(R.id.posttweetactivity_twitterlogin_webview).setVisibility(View.VISIBLE);
			
			twitter_login();
		} else
			mMainHandler.sendEmptyMessage(503);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
        if (globals.ENABLE_LOGS)
        	Log.e(TAG, "onDestroy");
        
		System.gc();
		
		super.onDestroy();
	}
	
	/**
	 * Only installs listeners: the post button, the Send action of the keyboard, the live counter
	 * and the web view client that catches the OAuth callback. Nothing is sent until 505 or a
	 * callback URL arrives.
	 */
	private void init_tweet_edit() {
		
		((Button)findViewById(R.id.posttweetactivity_post_tweet_button)).setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		// Text is read when the button is pressed, into the field that postTweet sends, so
        		// every edit up to the press is included.
        		mTweetPostStatus = ((EditText)findViewById(R.id.posttweetactivity_tweetedit_text)).getText().toString();
        		
         		mMainHandler.sendEmptyMessage(505);    		
        	}
        });	
		
		((EditText)findViewById(R.id.posttweetactivity_tweetedit_text)).setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            if (globals.ENABLE_LOGS)
	            	if (globals.ENABLE_LOGS)
	                	Log.e(TAG, " ------------- actionId = " + actionId + ", event = " + event);
	            
	            if (actionId == EditorInfo.IME_ACTION_SEND) {
	                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	                // Hides the keyboard before posting, then follows the same path as the post
	                // button.
	                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	        		mTweetPostStatus = ((EditText)findViewById(R.id.posttweetactivity_tweetedit_text)).getText().toString();
	         		mMainHandler.sendEmptyMessage(505);    		
	            }
	            
	            // Returning false leaves the editor's default handling of the action in place.
	            return false;
	        }
	    });
		
		((EditText)findViewById(R.id.posttweetactivity_tweetedit_text)).addTextChangedListener(new TextWatcher() {
		    public void afterTextChanged(Editable s) {
		    	((TextView)findViewById(R.id.posttweetactivity_tweetedit_count)).setText(Integer.toString(140 - s.toString().length()) + " characters remaining");	
		    }
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    }
		});
		
        EditableWebView ewv = (EditableWebView)findViewById(R.id.posttweetactivity_twitterlogin_webview);
        ewv.setWebViewClient(new WebViewClient() {
        
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		// Returning false lets the web view load every navigation itself, which keeps the
        		// whole OAuth page flow inside it.
        		return false;
        	}
        	
        	@Override
        	public void onLoadResource(WebView view, final String url) {
        		super.onLoadResource(view, url);
        		
        		// Every resource the page loads passes through here; only URLs starting with the
        		// market's callback URL are handled.
        		if (url.startsWith(market.getTwitterOauthCallbackUrl())) {

        			Bundle values = null;
        			String error = null;
        			String done = null;
        			Boolean malformed = false;
					
        			// Any exception while parsing marks the callback malformed, which also
        			// guarantees values is non-null in the success branch below.
        			try {
    					values = Util.parseUrl(url);
    					error = values.getString("error_reason");
    					done = values.getString("done");
        			} catch (Exception e) {
        				malformed = true;
        			}
        			
        			// An error_reason, a done parameter or a parse failure all lead to 502, which
        			// closes the screen.
        			if (error != null || malformed || done != null) {
        		        if (globals.ENABLE_LOGS)
        		        	Log.e(TAG, "--- twitter OAuth --- Failed to log into Twitter, error_reason = " + error);
        		        
        				mMainHandler.sendEmptyMessage(502);
        				
        			} else {
        	    		// Saves the request token and secret now held by the consumer, plus the
        	    		// verifier from the callback, for the access-token exchange below.
        	    		appProperties.setTwitterOAuthRequestToken(appProperties.getTwitterOAuthConsumer().getToken());
        	    		appProperties.setTwitterOAuthRequestTokenSecret(appProperties.getTwitterOAuthConsumer().getTokenSecret());
        				
	    				appProperties.setTwitterOAuthVerifier(values.getString("oauth_verifier"));
	    				
	    				// Sets the consumer's token again from the values just stored, before the
	    				// exchange.
	    				appProperties.getTwitterOAuthConsumer().setTokenWithSecret(appProperties.getTwitterOAuthRequestToken(), appProperties.getTwitterOAuthRequestTokenSecret());

	    				// the access token is fetched off the main thread
	    				new Thread() {
	    					public void run() {
			    				try {
			    					// Blocking network exchange of the verifier for an access
			    					// token, made on the same consumer that postTweet later uses
			    					// to sign.
			    					appProperties.getTwitterOAuthProvider().retrieveAccessToken(appProperties.getTwitterOAuthConsumer(), appProperties.getTwitterOAuthVerifier());
	    					
			        		        if (globals.ENABLE_LOGS)
			        		        	Log.e(TAG, "--- twitter OAuth --- Logged into Twitter AND access token retrieved successfuly");
	        		        
			    					// Stored in AppProperties, so the next onCreate skips the web
			    					// view and goes straight to 503.
			    					appProperties.setTwitterLoggedIn(true);
	    					
			    					mMainHandler.sendEmptyMessage(501);
	    					
			    					// Composing continues only when the login was started in order
			    					// to post; otherwise 501 just updates the UI.
			    					if (mPostTweetAfterLogin) {
			    						mPostTweetAfterLogin = false;
	    						
			    		         		mMainHandler.sendEmptyMessage(503);    		
			    					}
	    					
			    				} catch (Exception e) {
				        		    if (globals.ENABLE_LOGS)
				        		    	Log.e(TAG, "--- twitter OAuth --- Failed to retrieve access token");
		        		    
				        		    e.printStackTrace();
	    					
				    				// Any failure of the exchange sends 502, which shows a toast
				    				// and closes the screen.
				    				mMainHandler.sendEmptyMessage(502);
			    				}
	    					}
	    				}.start();
        			}

        		} else
        			return;
        	}
        });
        
        ewv.getSettings().setJavaScriptEnabled(true);
        
        ewv.setFocusable(true);
        ewv.setFocusableInTouchMode(true);    
	}
	
	/**
	 * Gets a request token and authorization URL on a background thread, then loads that URL in
	 * the web view on the main thread. The callback URL passed here is the prefix that
	 * onLoadResource watches for. Any exception sends 502.
	 */
	private void twitter_login() {
		new Thread() {
			public void run() {
				try {
				    final String authUrl = appProperties.getTwitterOAuthProvider().retrieveRequestToken(appProperties.getTwitterOAuthConsumer(), market.getTwitterOauthCallbackUrl());

				    if (globals.ENABLE_LOGS)
				    	Log.e(TAG, "--- twitter OAuth --- authUrl = " + authUrl);
				    
				    // the page is shown on the main thread
				    mMainHandler.post(new Runnable() {
				    	public void run() {
							((EditableWebView)findViewById(R.id.posttweetactivity_twitterlogin_webview)).loadUrl(authUrl);
							((EditableWebView)findViewById(R.id.posttweetactivity_twitterlogin_webview)).requestFocus();
				    	}
				    });
				} catch (Exception e) {
					e.printStackTrace();
					mMainHandler.sendEmptyMessage(502);
				}
			}
		}.start();
	}
	
	/**
	 * Called on the background thread started by 505. It sends mTweetPostStatus as a UTF-8 form
	 * POST signed by the OAuth consumer. It returns true only for HTTP 200, after queuing 500;
	 * otherwise it records a reason and returns false, and the caller then sends 506.
	 */
	private Boolean postTweet() {
        if (globals.ENABLE_LOGS)
        	Log.e(TAG, "--- twitter OAuth --- postTweet");
        
		Boolean status = false;

		try {
			// Create a new HttpClient and Post Header
			HttpClient httpClient = new DefaultHttpClient();
		    HttpPost httpPost = new HttpPost("https://twitter.com/statuses/update.xml");
		    
		    // Add your data
		    List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		    nameValuePairs.add(new BasicNameValuePair("status", mTweetPostStatus));
		    
		    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
		    // Turns off Expect: 100-continue so the body goes out with the headers in a single
		    // request.
		    httpPost.getParams().setBooleanParameter("http.protocol.expect-continue", false);
		    	    
		    // Signing comes after the entity is set, because OAuth 1.0 includes form-encoded body
		    // parameters in the signature.
		    appProperties.getTwitterOAuthConsumer().sign(httpPost);
		    
		    // Execute HTTP Post Request
		    HttpResponse response = httpClient.execute(httpPost);
		    
		    int statusCode = response.getStatusLine().getStatusCode();
		    String responseMessage = response.getStatusLine().getReasonPhrase();
		   	        
		    // Reads the body to its end and shuts the connection manager down; a new client is
		    // built for each call.
		    response.getEntity().consumeContent();
		    httpClient.getConnectionManager().shutdown();
	        
	        if (globals.ENABLE_LOGS)
	        	Log.e(TAG, "--- twitter OAuth --- postTweet statusCode = " + statusCode);
	        
	        if (statusCode != 200) {
	        	status = false;
				// Any non-200 status counts as a failure, and its reason phrase becomes the dialog
				// text.
				mTwitterPostFailedReason = responseMessage.trim();
				
	        } else {
				mMainHandler.sendEmptyMessage(500);
	        	status = true;
	        }
		} catch (Exception e) {
			e.printStackTrace();
			
			status = false;
			mTwitterPostFailedReason = e.toString();
		}
		
		return status;	    
	}
	
	/**
	 * Tries to shorten mTweetPostLink with bit.ly's v3 shorten API on a background thread. It
	 * always ends by sending 504, whether shortening worked or not, so the edit box appears either
	 * way.
	 */
	private void request_bitly_shortened_url() {
		// Cleared first, so a failed attempt leaves null and 504 uses the long link.
		mTweetPostLinkShortened = null;
		
		new Thread() {
	        public void run() {
	        	try {
	    			// The long URL is percent-encoded because it sits inside another URL's query
	    			// string.
	    			String encodedLongUrl = URLEncoder.encode(mTweetPostLink, "UTF-8");

	    			String url = "https://api.bit.ly/v3/shorten?login=" +
	    							market.getBitlyLogin() + "&apiKey=" + market.getBitlyApiKey() +
	    							"&longUrl=" + encodedLongUrl + "&format=json";
	    			// the request url carries the api key, so only the long url is logged
	    	        if (globals.ENABLE_LOGS)
	    	        	Log.e(TAG, "--- bit.ly --- longUrl = " + encodedLongUrl);
	    	        
	    			String feed = null;
	    			
	    			// Create a new HttpClient and Get Header
	    			HttpClient httpClient = new DefaultHttpClient();
	    		    HttpGet httpGetRequest = new HttpGet(url);
	    		    
	    		    // This inner catch swallows network errors and leaves feed null, so JSON
	    		    // parsing is skipped.
	    		    try {
	    		        HttpResponse httpGetResponse = httpClient.execute(httpGetRequest);
	    		        
	    		        HttpEntity httpEntity = httpGetResponse.getEntity();
	    		        InputStream is = httpEntity.getContent();
	                    
	    		        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));

	    		        StringBuilder builder = new StringBuilder();
	    		         
	    		        for (String line = null; (line = reader.readLine()) != null;)
	    		            builder.append(line);

	    		        feed = builder.toString();

	    		    } catch (Exception e) {
	    		        e.printStackTrace();
	    			}
	    			
	    			// Runs after both success and failure of the request.
	    			httpClient.getConnectionManager().shutdown();
	    			
	    			if (feed != null) {
	    	    		JSONObject jsonFeed = new JSONObject(feed);
	    	    		
	    				// bit.ly reports its own status_code in the JSON body. Only 200 is used;
	    				// any other value, or a missing field that throws into the outer catch,
	    				// leaves the short link null.
	    				int status_code = jsonFeed.getInt("status_code");
	    				if (status_code == 200) {
	    		    		JSONObject jsonData = jsonFeed.getJSONObject("data");
	    		    		
	    		    		String shortenUrl = jsonData.getString("url");
					    	// The returned url is URL-decoded before it is put into the tweet
					    	// text.
					    	mTweetPostLinkShortened = URLDecoder.decode(shortenUrl, "UTF-8");
	    					
	    			        if (globals.ENABLE_LOGS)
	    			        	Log.e(TAG, "--- bit.ly --- mTweetPostLinkShortened = " + mTweetPostLinkShortened);
	    				}
	    			}
	        			

				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Sits outside the try, so it is sent even after an exception.
				mMainHandler.sendEmptyMessage(504);	
	        }
		}.start();
	}
	
    /**
     * Runs on the main thread and maps each message code to a UI step; the codes are sent from
     * this class.
     */
    private class MainHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
        	switch (msg.what) {
        		case 500:
        			// ---- Twitter post successful ----
					findViewById(R.id.posttweetactivity_twitterlogin_container).setVisibility(View.GONE);

					Toast.makeText(PostTweetActivity.this, "Twitter post successful.", Toast.LENGTH_SHORT).show();
					
					finish();
        			break;

        		case 501:
        			// ---- Twitter login successful ----
					Toast.makeText(PostTweetActivity.this, "Twitter login successful.", Toast.LENGTH_SHORT).show();
					
					// The shared login/logout button is restyled only when AppProperties holds
					// one.
					if (appProperties.getTwitterLoginLogoutButton() != null)
	    				appProperties.getTwitterLoginLogoutButton().setBackgroundDrawable(getResources().getDrawable(R.drawable.twitter_logout_background));
					
					findViewById(R.id.posttweetactivity_twitterlogin_container).setVisibility(View.GONE);
					findViewById(R.id.posttweetactivity_twitterlogin_container).setVisibility(View.VISIBLE);
					break;
					
        		case 502:
        			// ---- Twitter login failed ----
					findViewById(R.id.posttweetactivity_twitterlogin_container).setVisibility(View.GONE);
					
					Toast.makeText(PostTweetActivity.this, "Twitter login failed.", Toast.LENGTH_SHORT).show();
					
					finish();
					break;
					
        		case 503:
        			// ---- Post tweet box ----
					findViewById(R.id.posttweetactivity_twitterlogin_webview).setVisibility(View.GONE);
					
        			// Composing waits for the shortening attempt, whose thread sends 504 back.
        			request_bitly_shortened_url();
        			break;
        			
        		case 504:
        			// ---- display the Twitter post -box after the attempt to shorten a URL ----
        			String initial_tweet_text;
        			if (mTweetPostLinkShortened == null)
        				initial_tweet_text = mTweetPostTitle + " " + mTweetPostLink + " ";
        			else
           				initial_tweet_text = mTweetPostTitle + " " + mTweetPostLinkShortened + " ";
        			
    				EditText etv = (EditText)findViewById(R.id.posttweetactivity_tweetedit_text);
    				etv.setText(initial_tweet_text, EditText.BufferType.EDITABLE);
    				etv.requestFocusFromTouch();
					
        			((TextView)findViewById(R.id.posttweetactivity_tweetedit_count)).setText(Integer.toString(140 - initial_tweet_text.length()) + " characters remaining");
        			
        			// Gives the keyboard a Send action, which the editor listener handles like the
        			// post button.
        			etv.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEND);
        			
        			findViewById(R.id.posttweetactivity_twitterlogin_webview).setVisibility(View.GONE);
					findViewById(R.id.posttweetactivity_tweetedit_container).setVisibility(View.VISIBLE);
					findViewById(R.id.posttweetactivity_twitterlogin_container).setVisibility(View.VISIBLE);
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);					
					imm.showSoftInput(etv, InputMethodManager.SHOW_IMPLICIT);
        			break;
        			
        		case 505:
        			// ---- Post tweet off the main thread; on failure offer a new login ----
        			new Thread() {
        				public void run() {
        					if (!postTweet())
        						mMainHandler.sendEmptyMessage(506);
        				}
        			}.start();
        			break;

        		case 506:
        			// ---- Tweet post failed: offer a new login ----
         			appProperties.setTwitterOAuthRequestToken(null);
         			appProperties.setTwitterOAuthRequestTokenSecret(null);
         			appProperties.setTwitterOAuthVerifier(null);
     				appProperties.setTwitterLoggedIn(false);

     				AlertDialog.Builder talert = new AlertDialog.Builder(PostTweetActivity.this);
    				talert.setTitle("Twitter sharing failed.");
    				talert.setMessage("Tweet post failed: " + mTwitterPostFailedReason + ". Authenticate app with Twitter and try posting again?");
    				
    				talert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    				    public void onClick(DialogInterface dialog, int whichButton) {
    				    	// After the new login 503 runs again, which shortens the link again
    				    	// and sets the edit box text anew, replacing what the user typed.
    				    	mPostTweetAfterLogin = true;

    						findViewById(R.id.posttweetactivity_tweetedit_container).setVisibility(View.GONE);
    						findViewById(R.id.posttweetactivity_twitterlogin_webview).setVisibility(View.VISIBLE);
    						findViewById(R.id.posttweetactivity_twitterlogin_container).setVisibility(View.VISIBLE);
    						
    			            twitter_login();
     				    }
     				});
    				
    				talert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    				    public void onClick(DialogInterface dialog, int whichButton) {
    						// Cancel hides the container and closes the screen without posting.
    						findViewById(R.id.posttweetactivity_twitterlogin_container).setVisibility(View.GONE);
        					finish();
    				    }
     				});	
    				
    				talert.show();        				
         			
        			break;
        			
        		// Unknown codes are ignored.
        		default:
        			break;
          	}
        }
    }	
}
