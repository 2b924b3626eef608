/*
 * Holds one list member: uuid, username, list id and type, all as text. It also holds a profile
 * image address that starts null and a flag, false at first, that records whether profile data has
 * loaded.
 */
package com.cyvarix.next;

public class TwitterListItemItem {
	private String uuid;
	private String username;
	private String list_id;
	private String type;
	private String user_profile_image_url = null;
	/**
	 * Changes only through its setter; setting the image address leaves it as it was, so callers
	 * must keep the two in step.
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

	public String get_list_id() {
		return list_id;
	}

	public void set_list_id(String list_id) {
		this.list_id = list_id;
	}

	public void set_type(String type) {
		this.type = type;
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
