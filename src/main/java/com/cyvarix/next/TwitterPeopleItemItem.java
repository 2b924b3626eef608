/*
 * Holds one person entry: uuid, username, type and display name, all as text. It also holds a
 * profile image address that starts null and a loaded flag that starts false.
 */
package com.cyvarix.next;

public class TwitterPeopleItemItem {
	private String uuid;
	private String username;
	private String type;
	private String name;
	private String user_profile_image_url = null;
	/**
	 * Changes only through its setter; setting the image address does not touch it, so callers
	 * keep the two in step.
	 */
	private boolean profile_data_loaded = false;

	public void set_uuid(String uuid) {
		this.uuid = uuid;
	}

	public String get_username() {
		return username;
	}

	public void set_username(String username) {
		this.username = username;
	}

	public void set_type(String type) {
		this.type = type;
	}

	public String get_name() {
		return name;
	}

	public void set_name(String name) {
		this.name = name;
	}

	public String get_user_profile_image_url() {
		return user_profile_image_url;
	}

	public void set_user_profile_image_url(String user_profile_image_url) {
		this.user_profile_image_url = user_profile_image_url;
	}

	public boolean get_profile_data_loaded() {
		return profile_data_loaded;
	}

	public void set_profile_data_loaded(boolean profile_data_loaded) {
		this.profile_data_loaded = profile_data_loaded;
	}
}
