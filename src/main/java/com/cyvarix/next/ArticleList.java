package com.cyvarix.next;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Wraps a ListView of articles whose clicks are forwarded to an activity Handler. AppProperties
 * resources must be set before construction, because the constructor loads the selector through
 * them.
 */
public class ArticleList
{
	// Adapter backing the article list view
	public ArticleListArrayAdapter articleListArrayAdapter = null;
	
	// Articles shown in the list view
	public ArrayList<ArticleItem> articleItems = new ArrayList<ArticleItem>();
	
	public ListView listView;
	
	// Handler of the activity using the list view
	public Handler mMainHandler=null;
	
	// Allow onItemClick of this list to be processed (if true)
	private Boolean mAllowItemClick=false;
	
	private AppProperties appProperties = AppProperties.getSingleInstance();

	/**
	 * Constructor designed to create an empty version of the ListView UI component
	 * 
	 * @param context context for which the list is being created
	 */
	public ArticleList(Context context) 
	{
		listView = new ListView(context);
	
		listView.setFocusable(false);
		
		// Create list adapter to associate our list of items with current article list view
		articleListArrayAdapter = new ArticleListArrayAdapter(context, 
				R.layout.articlelistrow, articleItems);

		// The adapter receives the articleItems list object itself.
		listView.setAdapter(articleListArrayAdapter);
        
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
			{
				// Clicks are dropped until enableItemsSelection() is called. Once enabled,
				// setHandler() must have been called, or a click throws NullPointerException. The
				// message has what 6 and the clicked position as arg1.
				if(mAllowItemClick)
				{
					// Allow this item's click
					Message m = mMainHandler.obtainMessage(6, position, 0);
					mMainHandler.sendMessage(m);
				}
			}
		});
        
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setSelector(appProperties.getResources().getDrawable(R.drawable.list_selector));
		listView.setDrawSelectorOnTop(false);
	}
	
	/**
	 * Enable this list's items selection
	 */
	public void enableItemsSelection()
	{
		mAllowItemClick=true;
		
		// The selector shows the highlight only while clicks are allowed. disableItemsSelection()
		// switches it to a transparent one.
		listView.setSelector(appProperties.getResources().getDrawable(R.drawable.ms_row_highlight));
	}
	
	/**
	 * Disable this list's items selection
	 */
	public void disableItemsSelection()
	{
		mAllowItemClick=false;
		
		listView.setSelector(appProperties.getResources().getDrawable(R.drawable.transparent));
	}
	
	/**
	 * Associate a handler with the list view
	 * 
	 * @param handler a reference to the activity's message handler
	 */
	public void setHandler(Handler handler)
	{
		mMainHandler = handler;
	}
}
