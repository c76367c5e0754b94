/*
 * Sets up a themed screen whose WebView, with JavaScript on, opens a fixed search page while a
 * banner and an interstitial are requested in onCreate. link moves through the WebView's history,
 * and UrlLoadClient keeps followed links inside the WebView. When an ad was shown on back, the
 * interstitial's close callback is what ends the activity, while the up button finishes at once
 * with no ad.
 */
package app.lock.app.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.lock.app.utils.AppConstants;
import app.lock.tm.R;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Shows a web page with back/forward buttons and routes the back key through interstitialAd before
 * closing.
 */
public class Activity_Website extends AppCompatActivity {
	private WebView webView;
	int themeIndex;
	InterstitialAd interstitialAd;

	/**
	 * Uses the same index-to-style mapping as Activity_UnLocked, and values outside 0 to 15 keep
	 * the default theme.
	 */
	private void applyTheme() {
		if (this.themeIndex == 0) {
			this.setTheme(R.style.AppThemeForAll);
		}
		if (this.themeIndex == 1) {
			this.setTheme(R.style.AppThemeForAll1);
		}
		if (this.themeIndex == 2) {
			this.setTheme(R.style.AppThemeForAll2);
		}
		if (this.themeIndex == 3) {
			this.setTheme(R.style.AppThemeForAll3);
		}
		if (this.themeIndex == 4) {
			this.setTheme(R.style.AppThemeForAll4);
		}
		if (this.themeIndex == 5) {
			this.setTheme(R.style.AppThemeForAll5);
		}
		if (this.themeIndex == 6) {
			this.setTheme(R.style.AppThemeForAll6);
		}
		if (this.themeIndex == 7) {
			this.setTheme(R.style.AppThemeForAll7);
		}
		if (this.themeIndex == 8) {
			this.setTheme(R.style.AppThemeForAll8);
		}
		if (this.themeIndex == 9) {
			this.setTheme(R.style.AppThemeForAll9);
		}
		if (this.themeIndex == 10) {
			this.setTheme(R.style.AppThemeForAll10);
		}
		if (this.themeIndex == 11) {
			this.setTheme(R.style.AppThemeForAll11);
		}
		if (this.themeIndex == 12) {
			this.setTheme(R.style.AppThemeForAll12);
		}
		if (this.themeIndex == 13) {
			this.setTheme(R.style.AppThemeForAll13);
		}
		if (this.themeIndex == 14) {
			this.setTheme(R.style.AppThemeForAll14);
		}
		if (this.themeIndex == 15) {
			this.setTheme(R.style.AppThemeForAll15);
		}
	}

	/**
	 * Dispatches on the tapped view's id, and any other id, or history with no page in that
	 * direction, does nothing.
	 */
	public void link(View view) {
		if (view.getId() == R.id.bk) {
			if (this.webView.canGoBack()) {
				this.webView.goBack();
			}
		} else if (view.getId() == R.id.fd) {
			if (this.webView.canGoForward()) {
				this.webView.goForward();
			}
		}
	}

	/**
	 * When interstitialAd.isLoaded() is true, the activity finishes later from the listener's onAdClosed() callback
	 * instead of here.
	 */
	public void showAdThenFinish() {
		if (this.interstitialAd.isLoaded()) {
			this.interstitialAd.show();
		} else {
			finish();
		}
	}

	/**
	 * super is not called, so a back press finishes only through showAdThenFinish.
	 */
	public void onBackPressed() {
		showAdThenFinish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.themeIndex = getSharedPreferences(AppConstants.PREFS_NAME, MODE_PRIVATE).getInt(AppConstants.KEY_THEME_INDEX, 0);
		// Must run before setContentView so the layout inflates with the chosen style.
		applyTheme();
		this.setContentView(R.layout.activity_website);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.setTitle("APP World");
		this.webView = (WebView) findViewById(R.id.wv);
		this.webView.setWebViewClient(new UrlLoadClient());
		this.webView.getSettings().setLoadsImagesAutomatically(true);
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		this.webView.loadUrl("https://play.google.com/store/search?q=pub%3AExample%20Apps&c=apps");
		AdView adView = (AdView) this.findViewById(R.id.adView);
		com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
		adView.loadAd(adRequest);
		// interstitialAd must be built here, since onBackPressed uses it without a null check.
		this.interstitialAd = new InterstitialAd(this);
		this.interstitialAd.setAdUnitId(getResources().getString(R.string.adsBannerID));
		this.interstitialAd.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
		// Finishing in onAdClosed completes a back press that showed the ad.
		this.interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
			@Override
			public void onAdClosed() {
				super.onAdClosed();
				finish();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Returning true after loading the url here keeps every followed link in this WebView instead
	 * of handing it to another app.
	 */
	private class UrlLoadClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			webView.loadUrl(url);
			return true;
		}
	}
}
