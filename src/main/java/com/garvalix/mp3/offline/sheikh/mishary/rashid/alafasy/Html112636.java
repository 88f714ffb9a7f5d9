/*
 * Shows web content in one WebView inside a toolbar activity, sending link clicks through a custom
 * WebViewClient and location prompts through a custom WebChromeClient. onCreate sets up the view,
 * then loads one of three things: an asset page named by an intent extra, the saved WebView state,
 * or a URL from string resources. The clients share state with the menu and lifecycle callbacks.
 * failedUrl keeps the last non-blank page that started loading, so the error dialog and the
 * refresh item can reload it. pageLoading and refreshMenuItem expand or collapse the refresh
 * action view. The pending geolocation callback and origin carry a location prompt across the
 * runtime permission request.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html112636 extends AndromoActivity {
	WebView webView;
	MenuItem refreshMenuItem;

	/**
	 * -1 means not yet resolved; onCreate fills it in only while it still holds -1.
	 */
	int themeResId = -1;
	private int unusedIndex = -1;
	private String failedUrl;
	/**
	 * Set by onResume and cleared by onPause; the error dialog is shown only while this is true.
	 */
	private boolean resumed;
	/**
	 * When true, sms links are not intercepted separately, and every non-internal link is opened
	 * outside the WebView.
	 */
	private boolean handleSchemesExternally = false;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;

	/**
	 * One flag drives the built-in zoom, support zoom, overview mode and wide viewport settings
	 * together.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Both permissions are requested together under request code 1, which
	 * onRequestPermissionsResult checks for.
	 */
	private static String[] locationPermissions = new String[]{
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * Set only when a location prompt must wait for a runtime permission answer; cleared once
	 * onRequestPermissionsResult answers it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	private static AndromoActivity.ThemeChecker andromoHelper = new AndromoActivity.ThemeChecker();
	
	/**
	 * Looks up a public no-argument WebView method by name and calls it. A missing method or a
	 * failed call is swallowed, so an unknown name does nothing, and a null webView is skipped.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException ignored) {
			} catch (IllegalAccessException ignored) {
			} catch (InvocationTargetException ignored) {
			}
		}
	}

	private final class ActivityWebViewClient extends WebViewClient {
		/**
		 * The last URL this client handled or recorded. It is replayed when a navigation reaches
		 * about:blank.
		 */
		String lastUrl = "";
		
		/**
		 * Acts only when the failing URL equals failedUrl, the last main page started, so errors
		 * for other URLs are ignored. It swaps the content for about:blank and offers a Retry that
		 * reloads failedUrl.
		 */
		private void handleLoadError(final WebView view, String failingUrl) {
			if (failedUrl != null && failedUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");
				// If the activity is paused or finishing, only the blank page is shown; the
				// refresh item can still reload failedUrl.
				if (resumed && !isFinishing()) {
					AlertDialog.Builder alert = new AlertDialog.Builder(Html112636.this);
					alert.setTitle("No Internet connection");
					alert.setMessage("Please check your connection and try again.");
					alert.setPositiveButton("Retry", new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// failedUrl is read at click time, so Retry loads whichever non-blank
							// page started most recently.
							if (failedUrl != null) {
								view.loadUrl(failedUrl);
							}
						}
					});
					alert.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					alert.create().show();
				}
			}
		}

		/**
		 * Records the URI as lastUrl before trying to open it. Returns true if the intent starts;
		 * on any exception it shows a toast and returns false.
		 */
		private boolean launchExternalIntent(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = ExternalLinks.buildIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * Returning true stops the WebView from loading the URL itself. The checks run in this
		 * order: the custom-scheme check, then tel, sms, mailto, geo, market and vnd.youtube, then
		 * external mode, then the asset and about:blank cases, and finally a plain load in the
		 * WebView.
		 */
		private boolean shouldOverrideUri(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			// Both branches consume the link, whether or not it could be opened.
			if (UriSchemes.isAndromoUri(uri)) {
				if (ExternalLinks.tryOpen(Html112636.this, uri)) {
					lastUrl = uri.toString();
					return true;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemes.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					lastUrl = uri.toString();
					return true;
				}
			}
			if ("tel".equals(scheme)) {
				launchIntentWithFallback("android.intent.action.DIAL", UriIntents.build(UriSchemes.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			// Only handled here outside external mode; in external mode sms links fall through to
			// the external branch below.
			if (!handleSchemesExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				launchExternalIntent(UriIntents.build(uri, 5432), scheme);
				return true;
			}
			if ("mailto".equals(scheme)) {
				launchIntentWithFallback("android.intent.action.VIEW", UriIntents.build(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme)) {
				launchIntentWithFallback("android.intent.action.VIEW", UriIntents.build(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme)) {
				launchIntentWithFallback("android.intent.action.VIEW", UriIntents.build(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme)) {
				launchIntentWithFallback("android.intent.action.VIEW", UriIntents.build(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			// In external mode, any URI not reported as internal is converted with toIntentUri and
			// opened in a browser, and the converted string becomes lastUrl.
			if (handleSchemesExternally) {
				// Other links are handed to an external app; internal ones stay in the WebView
				Uri intentUri = null;
				String intentUrl = null;
				try {
					if (UriSchemes.isInternalUri(uri)) {
						lastUrl = url;
						return false;
					}
					intentUri = UriIntents.toIntentUri(uri);
					intentUrl = intentUri.toString();
					// ActivityNotFoundException only shows a toast and still returns true. Any
					// other failure while opening skips to the fallback toasts below.
					try {
						try {
							ExternalLinks.openInBrowser(view.getContext(), intentUrl);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = intentUrl;
						return true;
					} catch (Exception e) {}
				} catch (Exception e) {}
				// The fallback toast text depends on how far the steps got: the URI was internal,
				// a converted URI exists, or neither.
				if (UriSchemes.isInternalUri(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemes.formatUrlArg(UriSchemes.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					lastUrl = url;
					return true;
				}
				if (intentUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemes.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
					lastUrl = intentUrl;
					return true;
				}
				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriSchemes.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = url;
				return true;
			}
			// This asset URL loads in the WebView without being recorded in lastUrl.
			if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			// A navigation to about:blank is never loaded. Instead lastUrl is replayed: a tel
			// link, for example, goes back through this method to the dialer, and any other URL is
			// loaded in the WebView.
			if ("about:blank".equalsIgnoreCase(url)) {
				// Going back to a blank page: re-handle the previous external link or reload the previous page
				Uri lastUri = Uri.parse(lastUrl);
				boolean externalScheme = false;
				if (lastUri != null) {
					String lastScheme = lastUri.getScheme();
					// This list mirrors the schemes handled above, so replaying one routes it to
					// the same external handling.
					if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
						externalScheme = true;
					}
				}
				if (externalScheme) {
					shouldOverrideUri(view, lastUri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
			}
			// Ordinary URLs are recorded and left to the WebView to load.
			lastUrl = url;
			return false;
		}

		/**
		 * Records the URI as lastUrl, then starts an intent with the given action. An errorMessage
		 * of 0 suppresses the toast when nothing can handle the intent.
		 */
		private boolean launchIntentWithFallback(String action, Uri uri, int errorMessage) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessage != 0) {
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		@Override
		public void onLoadResource(final WebView view, final String url) {
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			// Clears the loading state and collapses the refresh action view, which
			// updateRefreshItem expanded. It then syncs cookies to storage.
			pageLoading = false;
			if (refreshMenuItem != null) {
				MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			CookieSyncManager.getInstance().sync();
			// Clearing history after the blank error page means the back key cannot return to the
			// page that failed.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			// about:blank is excluded so that failedUrl keeps the real page for Retry and refresh.
			if (!url.equals("about:blank")) {
				failedUrl = url;
			}
			pageLoading = true;
			updateRefreshItem();
		}

		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description,
					final String failingUrl) {
			handleLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			handleLoadError(view, request.getUrl().toString());
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(final WebView view,
					final String requestUrl) {
			return super.shouldInterceptRequest(view, requestUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return shouldOverrideUri(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String requestUrl) {
			// A null or empty URL is consumed without loading anything.
			if ((requestUrl == null) || requestUrl.equals("")) {
				lastUrl = requestUrl;
				return true;
			}
			return shouldOverrideUri(view, Uri.parse(requestUrl));
		}
	}

	private final class ActivityChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(final String url, final String databaseIdentifier,
					final long currentQuota, final long estimatedSize, final long totalUsedQuota,
					final WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size; for example, an estimate of 5 MB yields a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
					final GeolocationPermissions.Callback callback) {
			// With geolocation off, the origin is denied, and the false last argument keeps the
			// answer from being remembered.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			// When both permissions are already held, access is allowed at once without being
			// remembered.
			if (ContextCompat.checkSelfPermission(Html112636.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Html112636.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				callback.invoke(origin, true, false);
				return;
			}
			// Keep the request so onRequestPermissionsResult can answer it
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;
			// When a rationale is due, OK requests the permissions, while Cancel or dismissing the
			// dialog denies the pending origin.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Html112636.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html112636.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				String message = getString(R.string.location_permission_request);
				android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case android.content.DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Html112636.this, locationPermissions, 1);
							break;
						case android.content.DialogInterface.BUTTON_NEGATIVE:
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							break;
						}
					}
				};
				AlertDialog.Builder alert = new AlertDialog.Builder(Html112636.this);
				alert.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					}
				});
				alert.create().show();
			} else {
				// Without a rationale, the request goes straight to the system, and
				// onRequestPermissionsResult answers the pending callback.
				ActivityCompat.requestPermissions(Html112636.this, locationPermissions, 1);
			}
		}
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html112636_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The parent is reachable only when ThemeChecker reports "material" as enabled for this
	 * activity.
	 */
	protected boolean isParentReachable() {
		return andromoHelper.isMaterialEnabled(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (themeResId == -1) {
			themeResId = ActivityTitleHelper.resolveThemeResId(this);
		}
		setToolbarTitle(R.string.Html112636_activity_title);
		// Must run before the getInstance calls in onPageFinished, onPause and onResume.
		CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(R.id.webView1);
		webView.setWebChromeClient(new ActivityChromeClient());
		// geolocationEnabled starts false, so this is skipped and the chrome client denies
		// location prompts.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new ActivityWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// From Lollipop on, mixed content follows compatibility mode and third-party cookies are
		// accepted for this view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// Hands a download's URL and MIME type to a viewer app; if no app can handle them, the URL
		// opens in a browser.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition,
						String mimeType, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					ExternalLinks.openInBrowser(webView.getContext(), url);
				}
			}
		});
		String nav = "";
		Intent intent = getIntent();
		if (intent != null) {
			nav = intent.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.NAVIGATION_PAGE");
		}
		if ((nav != null) && !nav.equals("")) {
			String target = "file:///android_asset/Html112636" + nav;
			webView.loadUrl(target);
		} else {
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html112636_webview_content));
			}
		}
		AdConsent.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConstants.AdPlacement.CONTENT);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshMenuItem = menu.findItem(R.id.refresh);
		// A page may already have started before the menu existed, when refreshMenuItem was still
		// null, so the action view is expanded here instead.
		if (pageLoading) {
			updateRefreshItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdConsent.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConstants.AdPlacement.CONTENT);
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key steps through the WebView history first and leaves the activity only when
		// there is none.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.refresh:
			if (webView != null) {
				// Reloads failedUrl rather than the current page, so after an error has replaced
				// the content with about:blank, refresh restores the page that failed.
				if (failedUrl != null) {
					webView.loadUrl(failedUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Pauses the WebView through reflection, stops cookie sync, and marks the activity as not
	 * resumed so no error dialog appears.
	 */
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a pending callback and origin is handled; anything else goes to
		// the superclass.
		if (requestCode != 1 || pendingGeoCallback == null || pendingGeoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// Access is granted only if the results are non-empty and every one is granted. An empty
		// array denies, and results of granted then denied give false.
		boolean allGranted = false;
		if (grantResults.length > 0) {
			allGranted = true;
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					allGranted = false;
					break;
				}
			}
		}
		pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
		// Cleared so that a later result cannot answer the same prompt twice.
		pendingGeoCallback = null;
		pendingGeoOrigin = null;
	}

	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the back and forward list that onCreate restores when no navigation extra is
		// given.
		webView.saveState(outState);
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}

	/**
	 * The layout must contain webView1 and contentAdLayout, which onCreate looks up.
	 */
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	/**
	 * Expanded when a page starts loading; onPageFinished collapses it again.
	 */
	protected final void updateRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}
}
