/*
 * Holds one article's text fields, image sizes, image path strings, decoded bitmaps and blog
 * fields as a mutable bean with one getter and setter per field. Most setters only store the
 * value. The two bitmap setters also recycle the bitmap they replace, so an item owns the bitmaps
 * it holds. AppProperties.setSelectedArticlesList builds a fresh item field by field and gives it
 * bitmaps made with Bitmap.createBitmap from the source item's bitmaps.
 */
package com.cyvarix.next;

import android.graphics.Bitmap;

public class ArticleItem
{
	private String uuid;
    private String title;
    private String body;
    private String url;
    private String brief;
    private String credit;
    private String type;
    private String created_on;
    private String last_modified;
    private String pub_date;
    private String timestamp;
    private String slug;
    private String subhead;
    /**
     * The four size fields start at 0 until their setters are called.
     */
    private int thumbnail_width;
    private int thumbnail_height;
    private int lead_thumbnail_width;
    private int lead_thumbnail_height;
    private String article_type;
    /**
     * Both image path strings start as an empty string rather than null, so a fresh item returns a
     * non-null value from get_thumbnail and get_lead_thumbnail.
     */
    private String thumbnail="";
    private String lead_thumbnail="";
    /**
     * Both bitmaps start null, so the first call to either bitmap setter finds nothing to recycle.
     */
    private Bitmap thumbnailbitmap=null;
    private Bitmap lead_thumbnailbitmap=null;
    /**
     * Stays 0 until set_num_photos is called.
     */
    private int num_photos=0;
    private String blog_uuid;
    private String blog_name;
    private String blog_url;
    private String blog_tagline;
    private String blog_type;
    private String guid;

    public String get_uuid() 
    {
            return uuid;
    }

    public void set_uuid(String uuid) 
    {
            this.uuid = uuid;
    }

    public String get_title() 
    {
            return title;
    }

    public void set_title(String title) 
    {
            this.title = title;
    }

    public String get_body() 
    {
            return body;
    }

    public void set_body(String body) 
    {
            this.body = body;
    }

    public String get_url() 
    {
            return url;
    }

    public void set_url(String url) 
    {
            this.url = url;
    }

    public String get_brief() 
    {
            return brief;
    }

    public void set_brief(String brief) 
    {
            this.brief = brief;
    }

    public String get_credit() 
    {
            return credit;
    }

    public void set_credit(String credit) 
    {
            this.credit = credit;
    }

    public String get_type() 
    {
            return type;
    }

    public void set_type(String type) 
    {
            this.type = type;
    }

    public String get_created_on() 
    {
            return created_on;
    }

    public void set_created_on(String created_on) 
    {
            this.created_on = created_on;
    }

    public String get_last_modified() 
    {
            return last_modified;
    }

    public void set_last_modified(String last_modified) 
    {
            this.last_modified = last_modified;
    }

    public String get_pub_date() 
    {
            return pub_date;
    }

    public void set_pub_date(String pub_date) 
    {
            this.pub_date = pub_date;
    }

    public String get_timestamp() 
    {
            return timestamp;
    }

    public void set_timestamp(String timestamp) 
    {
            this.timestamp = timestamp;
    }

    public String get_slug() 
    {
            return slug;
    }

    public void set_slug(String slug) 
    {
            this.slug = slug;
    }

    public String get_subhead() 
    {
            return subhead;
    }

    public void set_subhead(String subhead) 
    {
            this.subhead = subhead;
    }

    public int get_thumbnail_width() 
    {
            return thumbnail_width;
    }

    public void set_thumbnail_width(int thumbnail_width) 
    {
            this.thumbnail_width = thumbnail_width;
    }

    public int get_thumbnail_height() 
    {
            return thumbnail_height;
    }

    public void set_thumbnail_height(int thumbnail_height) 
    {
            this.thumbnail_height = thumbnail_height;
    }
    
    public int get_lead_thumbnail_width() 
    {
            return lead_thumbnail_width;
    }

    public void set_lead_thumbnail_width(int lead_thumbnail_width) 
    {
            this.lead_thumbnail_width = lead_thumbnail_width;
    }

    public int get_lead_thumbnail_height() 
    {
            return lead_thumbnail_height;
    }

    public void set_lead_thumbnail_height(int lead_thumbnail_height) 
    {
            this.lead_thumbnail_height = lead_thumbnail_height;
    }

    public String get_article_type() 
    {
            return article_type;
    }

    public void set_article_type(String article_type) 
    {
            this.article_type = article_type;
    }
    
    public String get_thumbnail() 
    {
            return thumbnail;
    }

    public void set_thumbnail(String thumbnail) 
    {
            this.thumbnail = thumbnail;
    }
    
    public String get_lead_thumbnail() 
    {
            return lead_thumbnail;
    }

    public void set_lead_thumbnail(String lead_thumbnail) 
    {
            this.lead_thumbnail = lead_thumbnail;
    }
    
    /**
     * Returns the stored reference itself, which the item still owns, so a later
     * set_thumbnailbitmap call recycles the bitmap for anyone still holding it.
     */
    public Bitmap get_thumbnailbitmap() 
    {
		return thumbnailbitmap;
	}

    /**
     * The bitmap being replaced is recycled before the new one is stored, which frees its pixel
     * memory. Passing null releases the current thumbnail and leaves the field empty. A caller
     * must not pass a bitmap that other code still draws, because the next call to this setter on
     * the same item recycles it.
     */
    public void set_thumbnailbitmap(Bitmap thumbnailbitmap) 
    {
		if(this.thumbnailbitmap!=null)
			this.thumbnailbitmap.recycle();
    	this.thumbnailbitmap = thumbnailbitmap;
	}

	/**
	 * Follows the same ownership rule as get_thumbnailbitmap: the next set_lead_thumbnailbitmap
	 * call recycles the bitmap returned here.
	 */
	public Bitmap get_lead_thumbnailbitmap() 
	{
		return lead_thumbnailbitmap;
	}
	
    /**
     * Works like set_thumbnailbitmap for the lead image: the old lead bitmap is recycled first,
     * and passing null clears it. The thumbnail and the lead thumbnail are handled separately, so
     * replacing one never recycles the other.
     */
    public void set_lead_thumbnailbitmap(Bitmap lead_thumbnailbitmap) 
    {
		if(this.lead_thumbnailbitmap!=null)
			this.lead_thumbnailbitmap.recycle();
		this.lead_thumbnailbitmap = lead_thumbnailbitmap;
	}

    public int get_num_photos() 
    {
            return num_photos;
    }

    public void set_num_photos(int num_photos) 
    {
            this.num_photos = num_photos;
    }

    /**
     * The blog fields and guid below have no default, so they read null until set.
     * AppProperties.setSelectedArticlesList copies each of them one for one from the source item.
     */
    public String get_blog_uuid() 
    {
            return blog_uuid;
    }

    public void set_blog_uuid(String blog_uuid) 
    {
            this.blog_uuid = blog_uuid;
    }

    public String get_blog_name() 
    {
            return blog_name;
    }

    public void set_blog_name(String blog_name) 
    {
            this.blog_name = blog_name;
    }

    public String get_blog_url() 
    {
            return blog_url;
    }

    public void set_blog_url(String blog_url) 
    {
            this.blog_url = blog_url;
    }

    public String get_blog_tagline() 
    {
            return blog_tagline;
    }

    public void set_blog_tagline(String blog_tagline) 
    {
            this.blog_tagline = blog_tagline;
    }

    public String get_blog_type() 
    {
            return blog_type;
    }

    public void set_blog_type(String blog_type) 
    {
            this.blog_type = blog_type;
    }

    public String get_guid() 
    {
            return guid;
    }

    public void set_guid(String guid) 
    {
            this.guid = guid;
    }
}
