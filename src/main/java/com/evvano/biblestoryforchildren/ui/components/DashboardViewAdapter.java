/*
 * Binds a list of IconSection items to dashboard tiles, each showing a title and an image loaded
 * from a URL. The constructor sets up the shared ImageCacheManager with the given home folder and
 * takes its ImageLoader. getView passes that loader to each tile's CustomNetworkImageView together
 * with the tile's progress bar. Rows are reused through a ViewHolder kept in the view tag.
 */
package com.evvano.biblestoryforchildren.ui.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvano.biblestoryforchildren.BibleStoriesApp;
import com.evvano.biblestoryforchildren.R;
import com.evvano.biblestoryforchildren.cache.CustomNetworkImageView;
import com.evvano.biblestoryforchildren.cache.ImageCacheManager;
import com.evvano.biblestoryforchildren.model.IconSection;
import com.evvano.biblestoryforchildren.utils.FontUtils;
import com.android.volley.toolbox.ImageLoader;

import java.util.List;

public class DashboardViewAdapter extends ArrayAdapter<IconSection> {
	private int maxWidth;
	private int maxHeight;
	
	private LayoutInflater mInflater;
	private ImageLoader imageLoader;
	private int fontSize;
	private Activity activity;
	
	public DashboardViewAdapter(Activity activity, String homeFolder, List<IconSection> iconSectionList) {
		super(activity, R.layout.dashboard_item, iconSectionList);
	
		this.activity = activity;
		mInflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		
		float density = displaymetrics.density;			
	    // Tile size in dp converted to pixels: at density 2.0 this gives 204 by 292 pixels, and
	    // the cast drops any fraction.
	    float itemSizeWidth = density * 102.0f;
	    float itemSizeHeight = density * 146.0f;
		
		this.maxWidth = (int)itemSizeWidth;
		this.maxHeight = (int)itemSizeHeight;
		
		// Called on the shared singleton every time an adapter is built, before its ImageLoader is
		// fetched.
		ImageCacheManager.getInstance().init(activity, homeFolder, 10485760 * 10, Bitmap.CompressFormat.JPEG, 75, ImageCacheManager.CacheType.DISK);
		imageLoader = ImageCacheManager.getInstance().getImageLoader();
		
		// The font size is read once here, so a later change to BibleStoriesApp.FONT_SIZE only
		// reaches adapters created after it.
		fontSize = BibleStoriesApp.FONT_SIZE;
	}
	
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		IconSection item = getItem(position);
		ViewHolder viewHolder = null;
	    // A recycled view already carries its ViewHolder in the tag; only a new view is inflated
	    // and given one.
	    if (view == null) {
	        view = mInflater.inflate(R.layout.dashboard_item, null);
		
	        viewHolder = new ViewHolder(view);
	        view.setTag(viewHolder);
		}
	    else {
	    	viewHolder = (ViewHolder) view.getTag();
	    }
		
		TextView title = viewHolder.getTitle();
		title.setText(item.title);
		// Size, typeface and text are set on every bind, so a reused row never keeps another
		// item's values; sp units follow the user's text scaling.
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		title.setTypeface(FontUtils.getRobotoCondensedFont());
		
		CustomNetworkImageView image = viewHolder.getImage();
		ProgressBar progressBar = viewHolder.getProgressBar();
		
		String nurl = item.image_url;

		// The image view is tagged with its URL on every bind, so a reused view's tag matches the
		// item it now shows.
		image.setTag(nurl);
		image.setImageUrl(nurl, imageLoader, progressBar);
    
		return view;
	}
	
	/**
	 * Looks each child up on its first request and keeps it, so findViewById runs at most once per
	 * child for each row.
	 */
	private class ViewHolder {
		private TextView title = null;
		private CustomNetworkImageView image = null;
		private ProgressBar progressBar1 = null;
		private View mRow;
		
		public ViewHolder(View row) {
			mRow = row;
		}
		
		public ProgressBar getProgressBar() {
			if (progressBar1 == null) {
				progressBar1 = (ProgressBar)mRow.findViewById(R.id.progressBar1);
			}
			return progressBar1;
		}
		
		public TextView getTitle() {
			if (title == null) {
				title = (TextView)mRow.findViewById(R.id.title);
			}
			return title;
		}

		public CustomNetworkImageView getImage() {
			if (image == null) {
				image = (CustomNetworkImageView)mRow.findViewById(R.id.img);
			}
			return image;
		}
	}

}
