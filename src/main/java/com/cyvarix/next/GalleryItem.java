/*
 * Holds one photo gallery's metadata, its PhotoItem list and an optional decoded thumbnail bitmap.
 * It has plain getters and setters and no logic between fields. Callers fill it field by field
 * after the no-argument constructor.
 */
package com.cyvarix.next;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class GalleryItem {

	/**
	 * Starts as an empty list, so getPhotos is non-null unless setPhotos was given null. setPhotos
	 * stores the caller's list itself, and getPhotos returns that same list, so changes through
	 * either are shared.
	 */
	private ArrayList<PhotoItem> photos = new ArrayList<PhotoItem>();
	private String uuid;
	private String title;
	private String body;
	private String slug;
	private String credit;
	private String brief;
	private String url;
	private String created_on;
	private String type;
	/**
	 * Both dimensions default to 0 until set.
	 */
	private int thumbnail_width;
	private int thumbnail_height;
	private String thumbnail;
	private String pub_date;
	/**
	 * Stays null until a bitmap is set, so callers must handle a missing image.
	 */
	private Bitmap thumbnailbitmap = null;

	public GalleryItem() {
		super();
	}

	public ArrayList<PhotoItem> getPhotos() {
		return photos;
	}

	public void setPhotos(ArrayList<PhotoItem> photos) {
		this.photos = photos;
	}

	public String get_uuid() {
		return uuid;
	}

	public void set_uuid(String _uuid) {
		this.uuid = _uuid;
	}

	public String get_title() {
		return title;
	}

	public void set_title(String _title) {
		this.title = _title;
	}

	public String get_body() {
		return body;
	}

	public void set_body(String _body) {
		this.body = _body;
	}

	public String get_url() {
		return url;
	}

	public void set_url(String _url) {
		this.url = _url;
	}

	public String get_brief() {
		return brief;
	}

	public void set_brief(String _brief) {
		this.brief = _brief;
	}

	public String get_credit() {
		return credit;
	}

	public void set_credit(String _credit) {
		this.credit = _credit;
	}

	public String get_created_on() {
		return created_on;
	}

	public void set_created_on(String _created_on) {
		this.created_on = _created_on;
	}

	public String get_type() {
		return type;
	}

	public void set_type(String _type) {
		this.type = _type;
	}

	public int get_thumbnail_width() {
		return thumbnail_width;
	}

	public void set_thumbnail_width(int _thumbnail_width) {
		this.thumbnail_width = _thumbnail_width;
	}

	public int get_thumbnail_height() {
		return thumbnail_height;
	}

	public void set_thumbnail_height(int _thumbnail_height) {
		this.thumbnail_height = _thumbnail_height;
	}

	public String get_pub_date() {
		return pub_date;
	}

	public void set_pub_date(String _pub_date) {
		this.pub_date = _pub_date;
	}

	public String get_thumbnail() {
		return thumbnail;
	}

	public String get_slug() {
		return slug;
	}

	public void set_slug(String slug) {
		this.slug = slug;
	}

	public void set_thumbnail(String _thumbnail) {
		this.thumbnail = _thumbnail;
	}

	public Bitmap get_thumbnailbitmap() {
		return thumbnailbitmap;
	}

	public void set_thumbnailbitmap(Bitmap _thumbnailbitmap) {
		this.thumbnailbitmap = _thumbnailbitmap;
	}

}
