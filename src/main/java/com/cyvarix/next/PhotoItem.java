/*
 * Mutable holder for one photo entry, made of string fields, each with a plain getter and setter.
 * There is no validation, conversion or default value, so every field is null until it is set.
 */
package com.cyvarix.next;

public class PhotoItem {
	
	private String uuid;
	private String title;
	private String body;
	/**
	 * url, thumbnail and file_url are independent strings that the class never links or checks
	 * against each other.
	 */
	private String url;
	private String brief;
	private String credit;
	/**
	 * created_on and pub_date are kept as raw strings with no parsing, so their format is whatever
	 * the caller stores.
	 */
	private String created_on;
	private String type;
	private String pub_date;
	private String thumbnail;
	private String slug;
	private String file_url;

	public String get_uuid() {
		return uuid;
	}

	/**
	 * Setters overwrite the field as given, including null or empty values.
	 */
	public void set_uuid(String uuid) {
		this.uuid = uuid;
	}

	public String get_title() {
		return title;
	}

	public void set_title(String title) {
		this.title = title;
	}

	public String get_body() {
		return body;
	}

	public void set_body(String body) {
		this.body = body;
	}

	public String get_url() {
		return url;
	}

	public void set_url(String url) {
		this.url = url;
	}

	public String get_brief() {
		return brief;
	}

	public void set_brief(String brief) {
		this.brief = brief;
	}

	public String get_credit() {
		return credit;
	}

	public void set_credit(String credit) {
		this.credit = credit;
	}

	public String get_created_on() {
		return created_on;
	}

	public void set_created_on(String created_on) {
		this.created_on = created_on;
	}

	public String get_type() {
		return type;
	}

	public void set_type(String type) {
		this.type = type;
	}

	public String get_pub_date() {
		return pub_date;
	}

	public void set_pub_date(String pub_date) {
		this.pub_date = pub_date;
	}

	public String get_thumbnail() {
		return thumbnail;
	}

	public void set_thumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String get_slug() {
		return slug;
	}

	public void set_slug(String slug) {
		this.slug = slug;
	}

	public String get_file_url() {
		return file_url;
	}

	public void set_file_url(String file_url) {
		this.file_url = file_url;
	}


}
