/*
 * Tests the screen that shows a bundled HTML page in a WebView and routes the page's links. setUp
 * builds the screen and takes its WebViewClient from the shadow, so tests call that client's
 * callbacks directly, as the WebView would. click sends a URL through shouldOverrideUrlLoading and
 * returns the activity started by the screen, if any. installHandler registers an activity for a
 * scheme, and it must run before click for that link to start anything. Other tests cover the
 * retry dialog on a load error, the refresh menu item and its spinner, geolocation refusal and
 * handing a download to a viewer app.
 */
package com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class Html112636Test {
    private static final String PAGE = "file:///android_asset/Html112636/index.html";
    private static final String ABOUT = "file:///android_asset/Html112636/about.html";

    private Html112636 activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() {
        // startActivity throws ActivityNotFoundException when no installed app takes the intent
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // setup runs create, start and resume; idling the main looper then runs work posted during
        // startup, such as the initial page load.
        activity = Robolectric.buildActivity(Html112636.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        webView = activity.findViewById(R.id.webView1);
        client = shadowOf(webView).getWebViewClient();
    }

    /** Installs a stand-in app whose activity takes action on links of the scheme. */
    private void installHandler(String action, String scheme) {
        // Dots are removed from the scheme to form the package name, so "vnd.youtube" gives
        // "com.example.vndyoutube" and each scheme gets its own component.
        ComponentName handler = new ComponentName("com.example." + scheme.replace(".", ""), "Handler");
        IntentFilter filter = new IntentFilter(action);
        // startActivity adds CATEGORY_DEFAULT to implicit intents, so only filters that declare it
        // can resolve them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    /** Clicks a link of the page and returns the activity it started (null when none). */
    private Intent click(String url, boolean expectConsumed) {
        // The URL is the assertion message. True means the screen took the link itself; false
        // means the WebView loads it.
        assertEquals(url, expectConsumed, client.shouldOverrideUrlLoading(webView, url));
        // getNextStartedActivity removes the intent it returns, so each click sees only its own
        // start, or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void pageLoadsFromAssetsWithLinksOfEachKind() throws Exception {
        assertEquals(PAGE, activity.getString(R.string.Html112636_webview_content));
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        String html;
        try (InputStream in = activity.getAssets().open("Html112636/index.html")) {
            // The "\\A" delimiter makes the scanner return the whole stream as a single token.
            html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        // The page must hold at least one href starting with each of these prefixes.
        for (String kind : new String[]{"tel:", "sms:", "mailto:", "geo:", "market:", "vnd.youtube:", "andromo://", "https://", "about.html"}) {
            assertTrue(kind, html.contains("href=\"" + kind));
        }
    }

    @Test
    public void telLinkStartsDialWithTheNumberOrToastsWithoutDialer() {
        // With no dialer installed, checkActivities makes startActivity fail. The screen still
        // reports the link as handled and shows the dialer_not_available toast.
        Intent none = click("tel:+15550100", true);
        assertNull(none);
        assertEquals(activity.getString(R.string.dialer_not_available), toast());

        installHandler(Intent.ACTION_DIAL, "tel");
        Intent dial = click("tel:+15550100", true);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        // The scheme-specific part of "tel:+15550100" is "+15550100", so the number reaches the
        // dialer unchanged.
        assertEquals("+15550100", dial.getData().getSchemeSpecificPart());
    }

    @Test
    public void externalSchemesStartTheirIntents() {
        installHandler(Intent.ACTION_VIEW, "mailto");
        installHandler(Intent.ACTION_VIEW, "geo");
        installHandler(Intent.ACTION_VIEW, "market");
        installHandler(Intent.ACTION_VIEW, "vnd.youtube");
        // sms links are expected to use ACTION_SENDTO, not ACTION_VIEW like the other schemes.
        installHandler(Intent.ACTION_SENDTO, "sms");
        String[][] links = {
            {"mailto:feedback@example.com?subject=Hi", Intent.ACTION_VIEW},
            {"geo:21.4225,39.8262?q=Masjid", Intent.ACTION_VIEW},
            {"market://search?q=example", Intent.ACTION_VIEW},
            {"vnd.youtube:example0001", Intent.ACTION_VIEW},
            {"sms:+15550100", Intent.ACTION_SENDTO},
        };
        for (String[] link : links) {
            Intent started = click(link[0], true);
            assertEquals(link[0], link[1], started.getAction());
            // The intent's data must be the clicked URL exactly, query included.
            assertEquals(link[0], started.getData().toString());
        }
        // Every scheme had a handler, so no fallback toast may appear.
        assertNull(ShadowToast.getLatestToast());
    }

    /** mailto, geo, market and vnd.youtube fall back as tel does (its test); sms has its own. */
    @Test
    public void smsWithoutAnAppShowsItsToast() {
        // No handler is installed in this test, so the smsto link starts nothing and the
        // no_app_found_to_open_url toast is shown.
        assertNull(click("smsto:+15550100", true));
        assertEquals(activity.getString(R.string.no_app_found_to_open_url), toast());
    }

    @Test
    public void appLinksOpenScreensAndOtherLinksStayInTheWebView() {
        Intent screen = click("andromo://Audio455942", true);
        assertEquals(new ComponentName(activity, activity.getPackageName() + ".Audio455942"), screen.getComponent());

        // A host that names this HTML screen, followed by a path, reopens it. The path
        // "/about.html" is passed in the NAVIGATION_PAGE extra.
        Intent page = click("andromo://Html112636/about.html", true);
        assertEquals(Html112636.class.getName(), page.getComponent().getClassName());
        assertEquals("/about.html", page.getStringExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.NAVIGATION_PAGE"));

        // An unknown screen starts nothing and shows failed_to_open_url, formatted with the URL.
        assertNull(click("andromo://NoSuchScreen", true));
        assertEquals(activity.getString(R.string.failed_to_open_url, "andromo://NoSuchScreen"), toast());

        // Asset and https links return false, so the WebView loads them itself and no activity
        // starts.
        assertNull(click(ABOUT, false));
        assertNull(click("https://www.example.com/recitations", false));
    }

    @Test
    public void pageOpenedWithNavigationExtraLoadsThatAssetPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Html112636.class)
                .putExtra("com.garvalix.mp3.offline.sheikh.mishary.rashid.alafasy.NAVIGATION_PAGE", "/about.html");
        // The extra "/about.html" is resolved against the screen's asset folder, giving ABOUT.
        Html112636 opened = Robolectric.buildActivity(Html112636.class, intent).setup().get();
        assertEquals(ABOUT, shadowOf((WebView) opened.findViewById(R.id.webView1)).getLastLoadedUrl());
    }

    @Test
    public void loadErrorShowsRetryDialogAndRetryReloadsThePage() {
        // The page must be started first, so the error is matched to the main page. The screen
        // then loads about:blank and shows an AlertDialog.
        client.onPageStarted(webView, PAGE, null);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", PAGE);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the reload posted by the retry button.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void errorOfASubresourceShowsNoDialog() {
        client.onPageStarted(webView, PAGE, null);
        // An error for a URL other than the started page shows no dialog and leaves the page
        // loaded.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net", "https://cdn.example.com/x.png");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsTheLastPageAndSpinsWhileLoading() {
        // The refresh item later reloads ABOUT, not PAGE, even though PAGE was loaded directly on
        // the WebView. So refresh follows the URL last seen by the client, not the WebView's last
        // load.
        assertNull(click(ABOUT, false));
        client.onPageStarted(webView, ABOUT, null);
        // While a page loads, the refresh item's action view is expanded to show a spinner, and it
        // collapses when the page finishes.
        assertTrue(activity.refreshMenuItem.isActionViewExpanded());
        client.onPageFinished(webView, ABOUT);
        assertFalse(activity.refreshMenuItem.isActionViewExpanded());
        webView.loadUrl(PAGE);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals(ABOUT, shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Records what the chrome client answers. allow is a Boolean, so null would mean the callback
     * never ran.
     */
    private static final class Answer implements GeolocationPermissions.Callback {
        String origin;
        Boolean allow;

        @Override
        public void invoke(String origin, boolean allow, boolean retain) {
            this.origin = origin;
            this.allow = allow;
        }
    }

    @Test
    public void geolocationIsOffOnThisPageSoEveryPromptIsRefused() {
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Location permissions are granted, so a refusal comes from the page's own setting. No
        // runtime permission request may be made either.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        Answer answer = new Answer();
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://maps.example", answer);
        assertEquals("https://maps.example", answer.origin);
        assertEquals(Boolean.FALSE, answer.allow);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void downloadIsHandedToAViewerOfItsType() {
        ComponentName player = new ComponentName("com.example.player", "Player");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        try {
            filter.addDataType("audio/mpeg");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // addDataType throws a checked exception, so it is rethrown as an AssertionError to
            // fail the test.
            throw new AssertionError(e);
        }
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(player);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(player, filter);
        // The arguments are the URL, the user agent, an empty content disposition, the MIME type
        // and a length of 1000.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://cdn.example.com/001.mp3", "UA", "", "audio/mpeg", 1000);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The intent carries both the URL and the type, so it matches the player's scheme and type
        // filter.
        assertEquals("audio/mpeg", viewer.getType());
        assertEquals("https://cdn.example.com/001.mp3", viewer.getDataString());
    }
}
