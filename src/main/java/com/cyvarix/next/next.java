package com.cyvarix.next;

import android.app.Activity;
import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class next extends Activity {
	private final static String TAG = next.class.getSimpleName();

	public static int mTextSize = 16;

	public static String format_article_date(String in)
	{
		SimpleDateFormat formatter_in = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
		Date date = null;
		try {
			date = formatter_in.parse(in);
		} catch (ParseException e) {
			if(globals.ENABLE_LOGS) Log.e(TAG,"date parse exception: "+e);
		}

		String out;
		if(date != null) {
			SimpleDateFormat formatter_out = new SimpleDateFormat("MMMM d, yyyy h:mm a");
			out = formatter_out.format(date);
		} else {
			out = in;
		}

		return out;
	}

	public static String getMd5Hash(String input)
	{
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return String.format("%032x", new BigInteger(1, md.digest(input.getBytes("UTF-8"))));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
