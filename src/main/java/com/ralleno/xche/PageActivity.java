/*
 * Hosts a WebView that shows one page described by the launching intent's "bun" bundle (title,
 * url, thumb) and lets the user share that page. onCreate configures the WebView with the two
 * inner clients, loads the decoded URL and, when a thumbnail URL is given, starts an asynchronous
 * image load that later fills the thumb field. The inner clients keep sTitle and sUrl pointing at
 * the page currently shown and drive the progress bar, and onShare reads those fields when the
 * share menu item is chosen. onDestroy clears and shuts down the image loader only if onCreate
 * created one.
 */
package com.ralleno.xche;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ralleno.app.TjxApp;
import com.ralleno.plugin.data.ShareItem;
import com.ralleno.plugin.view.ShareDialog;

public class PageActivity extends Activity
{
	private ProgressBar pbPage ;
	private WebView wbPage ;
	protected SukeWebViewClient mWebViewClient ;
	protected SukeWebChromeClient mWebChromeClient ;
	protected TjxApp app ;
	/**
	 * sTitle and sUrl start from the intent bundle but are overwritten by the web clients, so
	 * sharing uses the page currently shown rather than the one first opened.
	 */
	protected String sTitle = null ;
	protected String sUrl   = null ;
	protected String sThumb = null ;

	/**
	 * Stays null until the image loader finishes; a share made before then goes out without an
	 * image.
	 */
	protected Bitmap thumb = null ;

	protected ImageLoader imageLoader ;
	protected ImageLoaderConfiguration imageConfig ;
	protected DisplayImageOptions imageOptions ;

	protected WebSettings mWebSettings ;
	protected static CookieManager cookieManager = CookieManager.getInstance() ;
	/**
	 * Static, so the last cookie string read by any instance's onPageFinished is shared across all
	 * instances of this activity.
	 */
	protected static String sCookies = null ;

	protected String sUserAgent ;

	private static final String TAG = PageActivity.class.getSimpleName() ;

	/**
	 * Creates the sync manager before getInstance() is called, turns cookie acceptance on, then
	 * pushes the cookies held in memory to storage.
	 */
	public static void synCookies(Context context, String url)
	{
		CookieSyncManager.createInstance(context) ;
		cookieManager.setAcceptCookie(true) ;
		CookieSyncManager.getInstance().sync() ;
	}

	/**
	 * Builds the share item from the current fields. For example, with sTitle null and sUrl set,
	 * the item is titled with the app name, gets no description, and the dialog still opens.
	 */
	public void onShare()
	{
		ShareItem share = new ShareItem() ;

		if (sTitle == null)
		{
			share.setTitle(this.getResources().getString(R.string.app_name)) ;
		}
		else
		{
			share.setTitle(sTitle) ;
		}

		if (sTitle != null)
		{
			share.setDescription(sTitle) ;
		}

		// Without a URL there is nothing to share, so no dialog is shown at all.
		if (sUrl != null)
		{
			share.setUrl(sUrl) ;

			if (thumb != null)


			{
				share.setImage(thumb) ;
			}

			ShareDialog dlg = new ShareDialog(this, share) ;

			dlg.show() ;
		}
	}



	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState) ;

		setContentView(R.layout.activity_page) ;

		ActionBar bar = getActionBar() ;

		bar.setDisplayHomeAsUpEnabled(true) ;
		bar.setDisplayShowHomeEnabled(false) ;

		app = (TjxApp)getApplication() ;

		pbPage = (ProgressBar)findViewById(R.id.pbPage) ;
		wbPage = (WebView)findViewById(R.id.wbPage) ;

		mWebViewClient = new SukeWebViewClient() ;
		wbPage.setWebViewClient(mWebViewClient) ;

		mWebChromeClient = new SukeWebChromeClient() ;
		wbPage.setWebChromeClient(mWebChromeClient) ;

		mWebSettings = wbPage.getSettings() ;
        mWebSettings.setAppCacheEnabled(false) ;
        mWebSettings.setJavaScriptEnabled(true) ;
		mWebSettings.setLoadsImagesAutomatically(true) ;
		mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true) ;

		sUserAgent = mWebSettings.getUserAgentString() ;

		// All inputs are optional; a missing bundle only logs an error and leaves the WebView
		// blank.
		Bundle bun = getIntent().getBundleExtra("bun") ;

		if (bun == null)
		{
			Log.e(TAG, "Unknown Bundle Data!") ;
		}
		else
		{
			if (bun.containsKey("title"))
			{
				sTitle = bun.getString("title") ;
				if (sTitle != null)
				{
					setTitle(sTitle) ;
				}
			}

			if (bun.containsKey("url"))
			{
				sUrl = bun.getString("url") ;
				if (sUrl != null)
				{
					// The raw string stays in sUrl for sharing; only the decoded form is loaded.
					wbPage.loadUrl(Uri.decode(sUrl)) ;
				}
			}

			if (bun.containsKey("thumb"))
			{
				sThumb = bun.getString("thumb") ;
			}

			// The image loader is set up only when a thumbnail URL exists, which is why onDestroy
			// checks imageLoader for null.
			if (sThumb != null)
			{
				imageLoader = ImageLoader.getInstance() ;

				imageOptions = new DisplayImageOptions.Builder()
						.showImageForEmptyUri(R.drawable.ic_launcher)
						.showImageOnFail(R.drawable.ic_launcher)
						.cacheInMemory(true)
						.cacheOnDisk(true)
						.bitmapConfig(Bitmap.Config.ARGB_8888)
						.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
						.build() ;

				imageConfig = new ImageLoaderConfiguration.Builder(PageActivity.this)
						.defaultDisplayImageOptions(imageOptions)
						.denyCacheImageMultipleSizesInMemory()
						.diskCacheFileNameGenerator(new Md5FileNameGenerator())
						.tasksProcessingOrder(QueueProcessingType.LIFO)
						.build() ;

				// Configures the shared singleton with this activity's options before the load
				// call below uses it.
				imageLoader.init(imageConfig) ;

				imageLoader.loadImage(sThumb, imageOptions, new ImageLoadingListener()
				{
					@Override
					public void onLoadingStarted(String imageUri, View view)
					{

					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason)
					{

					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
					{
						// Runs when the download finishes, possibly after the user has already
						// shared without an image.
						if (loadedImage != null)
						{
							thumb = loadedImage ;
						}
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view)
					{

					}
				}) ;
			}
		}
	}

    @Override
    protected void onDestroy()
    {
        super.onDestroy() ;

        // Re-initialises if needed so the cache-clearing calls run on a configured loader, then
        // removes both caches and shuts the loader down.
        if (imageLoader != null)
        {
            if (imageLoader.isInited() == false)
            {
                imageLoader.init(imageConfig) ;
            }

            imageLoader.clearDiskCache() ;
            imageLoader.clearMemoryCache() ;
            imageLoader.destroy() ;
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.page, menu) ;

		return true ;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retVal = false ;

		int id = item.getItemId() ;
		if (id == android.R.id.home)
		{
			finish() ;
			retVal = true ;
		}
		else
		{
			// Share still falls through to the superclass, whose result becomes the return value.
			if (id == R.id.action_share)
			{
				onShare() ;
			}

			retVal = super.onOptionsItemSelected(item) ;
		}

		return retVal ;
	}


	public class SukeWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Loads the link in this same WebView and records it so a later share points at the
			// new page.
			view.loadUrl(url) ;

			sUrl = url ;

			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			pbPage.setVisibility(View.VISIBLE) ;
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			pbPage.setVisibility(View.GONE) ;

			// Reads the cookies for the finished URL and syncs them to storage only when there are
			// any.
			sCookies = CookieManager.getInstance().getCookie(url) ;

			if (sCookies != null)
			{
				synCookies(PageActivity.this, url) ;
			}

			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			Log.d(TAG, String.format("Error Code is %d", errorCode)) ;
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
		{
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
		}

		@Override
		public void onReceivedLoginRequest(WebView view, String realm, String account, String args)
		{
			super.onReceivedLoginRequest(view, realm, account, args);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			super.onReceivedSslError(view, handler, error);
		}
	}

	public class SukeWebChromeClient extends WebChromeClient
	{
		@Override
		public void onProgressChanged(WebView view, int newProgress)
		{
			super.onProgressChanged(view, newProgress) ;

			// Scales the 0–100 value by 1000, e.g. 45 becomes 45000. A value of 0 matches neither
			// branch and leaves the bar unchanged; 100 hides it.
			int progress = newProgress * 1000 ;

			if (progress > 0 && newProgress < 100)
			{
				pbPage.setVisibility(View.VISIBLE) ;
				pbPage.setProgress(progress) ;
			}
			else if (newProgress == 100)
			{
				pbPage.setVisibility(View.GONE) ;
			}
		}

		@Override
		public void onRequestFocus(WebView view)
		{
			super.onRequestFocus(view);
		}

		@Override
		public void onReceivedTitle(WebView view, String title)
		{
			super.onReceivedTitle(view, title);

			// Adopts the page's own title only when the intent supplied none; once set, sTitle is
			// non-null, so titles of later pages are ignored.
			if (sTitle == null)
			{
				setTitle(title) ;
				sTitle = title ;
			}
		}
	}

}
