/*
 * Holds one tweet as text: its creation time, text and id, plus the author's screen name, name,
 * description, link, location and profile image address. It uses snake_case accessors that only
 * store and return values.
 */
package com.cyvarix.next;

public class TweetItem {
	/**
	 * Kept as given; nothing in this class parses or formats the time.
	 */
	private String created_at;
	private String text;
	private String user_screen_name;
	/**
	 * Only the image address is held here, not the image itself.
	 */
	private String user_profile_image_url;
	private String user_name;
	private String user_description;
	private String user_url;
	private String user_location;
	/**
	 * The id is held as text, so it has no numeric range to overflow.
	 */
	private String id;

	public String get_created_at() {
		return created_at;
	}

	public void set_created_at(String created_at) {
		this.created_at = created_at;
	}

	public String get_text() {
		return text;
	}

	public void set_text(String text) {
		this.text = text;
	}

	public String get_user_screen_name() {
		return user_screen_name;
	}

	public void set_user_screen_name(String user_screen_name) {
		this.user_screen_name = user_screen_name;
	}

	public String get_user_profile_image_url() {
		return user_profile_image_url;
	}

	public void set_user_profile_image_url(String user_profile_image_url) {
		this.user_profile_image_url = user_profile_image_url;
	}

	public String get_user_name() {
		return user_name;
	}

	public void set_user_name(String user_name) {
		this.user_name = user_name;
	}

	public String get_user_description() {
		return user_description;
	}

	public void set_user_description(String user_description) {
		this.user_description = user_description;
	}

	public String get_user_url() {
		return user_url;
	}

	public void set_user_url(String user_url) {
		this.user_url = user_url;
	}

	public String get_user_location() {
		return user_location;
	}

	public void set_user_location(String user_location) {
		this.user_location = user_location;
	}

	public String get_id() {
		return id;
	}

	public void set_id(String id) {
		this.id = id;
	}
}
