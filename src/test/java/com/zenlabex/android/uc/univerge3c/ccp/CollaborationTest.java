/*
 * Robolectric tests that start the Collaboration activity through its lifecycle and check what its
 * Cordova web view was asked to load. The helpers chain together: launch builds and sets up the
 * activity, appView reads Cordova's web view by reflection, webView unwraps the Android view, and
 * lastLoadedUrl reads the shadow's record. launch and appView are package-level statics so
 * PluginsTest can reuse them. The cases cover the start page and user agent, deep links at launch
 * and while running, and the back key.
 */
package com.zenlabex.android.uc.univerge3c.ccp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.Field;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android does and reads what its web view was told to load. */
@RunWith(RobolectricTestRunner.class)
public class CollaborationTest {
    /**
     * Page expected after a plain launch; the deep-link-at-launch case appends a fragment to it.
     */
    static final String START_PAGE = "https://localhost/index.html";

    static ActivityController<Collaboration> launch(Intent intent) {
        // setup() runs the activity through create, start and resume, so the start page has been
        // loaded before get() returns it.
        return Robolectric.buildActivity(Collaboration.class, intent).setup();
    }

    /** CordovaActivity keeps its web view in the protected field appView. */
    static CordovaWebView appView(Collaboration activity) throws ReflectiveOperationException {
        Field field = CordovaActivity.class.getDeclaredField("appView");
        // The field is protected in another package, so the test must lift access checks to read
        // it.
        field.setAccessible(true);
        return (CordovaWebView) field.get(activity);
    }

    static WebView webView(Collaboration activity) throws ReflectiveOperationException {
        // The cast holds only while the web view engine is backed by an android.webkit.WebView;
        // any other engine would fail with ClassCastException.
        return (WebView) appView(activity).getView();
    }

    static String lastLoadedUrl(Collaboration activity) throws ReflectiveOperationException {
        // The shadow keeps only the most recent load, so each assertion sees just the last URL or
        // javascript call.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    @Test
    public void launchLoadsStartPageWithAppUserAgent() throws Exception {
        Collaboration activity = launch(new Intent(Intent.ACTION_MAIN)).get();

        assertEquals(START_PAGE, lastLoadedUrl(activity));
        String agent = webView(activity).getSettings().getUserAgentString();
        // The agent is passed as the failure message so a mismatch shows the actual string.
        assertTrue(agent, agent.startsWith("Collaboration-Android/1.0 "));
    }

    @Test
    public void deepLinkAtLaunchIsHandedToStartPage() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ccp://meeting?id=42"));
        // The link is appended verbatim after "#handleOpenURL=", with no escaping.
        assertEquals(START_PAGE + "#handleOpenURL=ccp://meeting?id=42", lastLoadedUrl(launch(link).get()));

        Intent empty = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
        assertEquals(START_PAGE, lastLoadedUrl(launch(empty).get()));
    }

    @Test
    public void deepLinkWhileRunningCallsHandleOpenURL() throws Exception {
        ActivityController<Collaboration> controller = launch(new Intent(Intent.ACTION_MAIN));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ccp://join?room=\"a\"&pin=%41"));
        // newIntent hands the link to the running activity instead of starting a new one.
        controller.newIntent(link);

        // Worked example: slashes become \/, quotes become \", and "%41" arrives as "%2541"
        // because the percent sign is itself encoded rather than decoded to "A".
        assertEquals("javascript:handleOpenURL(\"ccp:\\/\\/join?room=\\\"a\\\"&pin=%2541\");",
                lastLoadedUrl(controller.get()));
        // assertSame shows the activity stored this very Intent object as its current intent.
        assertSame(link, controller.get().getIntent());

        Intent empty = new Intent(Intent.ACTION_VIEW, Uri.parse(""));
        controller.newIntent(empty);
        assertSame(empty, controller.get().getIntent());
        // The empty link still replaces the intent, yet the last load still begins with the
        // earlier ccp call, so the empty link loads nothing that replaces it.
        assertTrue(lastLoadedUrl(controller.get()).startsWith("javascript:handleOpenURL(\"ccp:"));
    }

    @Test
    public void backKeyKeepsTheActivity() {
        Collaboration activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        activity.onBackPressed();
        // Pressing back must not start finishing the activity.
        assertFalse(activity.isFinishing());
    }
}
