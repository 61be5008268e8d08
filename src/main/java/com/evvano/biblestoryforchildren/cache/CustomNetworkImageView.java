package com.evvano.biblestoryforchildren.cache;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * An ImageView that loads its bitmap through an ImageLoader and shows a progress bar meanwhile.
 */
public class CustomNetworkImageView extends ImageView {

	private ImageLoader.ImageContainer imageContainer;

	public CustomNetworkImageView(Context context) {
		super(context);
	}

	public CustomNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The bar shows until the bitmap arrives or the load fails. A load still running for an
	 * earlier address is cancelled, so a recycled cell shows only its own image.
	 */
	public void setImageUrl(String url, ImageLoader imageLoader, final ProgressBar progressBar) {
		if (imageContainer != null) {
			if (url.equals(imageContainer.getRequestUrl()) && imageContainer.getBitmap() != null) {
				return;
			}
			imageContainer.cancelRequest();
		}
		setImageBitmap(null);
		progressBar.setVisibility(View.VISIBLE);

		imageContainer = imageLoader.get(url, new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				if (response.getBitmap() != null) {
					setImageBitmap(response.getBitmap());
					progressBar.setVisibility(View.GONE);
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				progressBar.setVisibility(View.GONE);
			}
		});
	}
}
