/*
 * Robolectric tests that call each plugin as Cordova does, with a fresh activity launched before
 * every test. A plugin is fetched by service name from the web view's PluginManager, and execute
 * is called with a JSONArray built from the test's arguments. Results reach a Callbacks queue, and
 * call waits for the first one, so a plugin that answers from another thread is still seen. The
 * cases cover PhoneDialer calling, CustomPlugin's screen-lock flag, calling capability, password
 * storage, and refusal of unknown actions.
 */
package com.zenlabex.android.uc.univerge3c.ccp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Calls each plugin as Cordova does: taken from the web view's PluginManager by service name. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    /** Stands in for the page's callbacks and keeps each result sent to them. */
    static class Callbacks extends CallbackContext {
        /**
         * A blocking queue lets call wait for a result that may be sent after execute returns,
         * possibly from another thread.
         */
        final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        Callbacks() {
            // "test" is the callback id; the web view is null, so only the overridden
            // sendPluginResult may be relied on.
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // Each result is queued in arrival order; call takes only the first one.
            results.add(result);
        }
    }

    private Collaboration activity;

    @Before
    public void launch() {
        // Each test gets its own activity, so window flags set by one test do not carry into the
        // next.
        activity = CollaborationTest.launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    private CordovaPlugin plugin(String service) throws ReflectiveOperationException {
        return CollaborationTest.appView(activity).getPluginManager().getPlugin(service);
    }

    private PluginResult call(String service, String action, Object... args) throws Exception {
        Callbacks callbacks = new Callbacks();
        // With no args the array is empty; execute must return true, meaning the plugin accepted
        // the action.
        assertTrue(plugin(service).execute(action, new JSONArray(args), callbacks));
        // poll gives null after ten seconds with no result, which the next line turns into a "no
        // result sent" failure.
        PluginResult result = callbacks.results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no result sent", result);
        return result;
    }

    private static void assertStatus(PluginResult.Status status, PluginResult result) {
        // getStatus returns an int, so the expected enum is compared by ordinal.
        assertEquals(status.ordinal(), result.getStatus());
    }

    private static void assertResult(PluginResult.Status status, String message, PluginResult result) {
        assertStatus(status, result);
        // Messages are JSON-encoded, which is why the string results below carry their own quotes.
        assertEquals(message, result.getMessage());
    }

    @Test
    public void phoneDialerStartsCallThenSucceeds() throws Exception {
        assertStatus(PluginResult.Status.OK, call("PhoneDialer", "call", "tel:+15551234"));

        // getNextStartedActivity removes and returns the intent the plugin started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, started.getAction());
        assertEquals(Uri.parse("tel:+15551234"), started.getData());

        // With the number missing, execute throws JSONException itself, so no result is ever
        // polled.
        assertThrows(JSONException.class, () -> call("PhoneDialer", "call"));

        // checkActivities(true) makes startActivity fail when nothing resolves the intent, and the
        // plugin then reports ERROR.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertStatus(PluginResult.Status.ERROR, call("PhoneDialer", "call", "tel:+15551234"));
    }

    @Test
    public void autolockPreventionSetsAndClearsKeepScreenOn() throws Exception {
        int keepScreenOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertResult(PluginResult.Status.OK, "\"Successfully executed the call.\"",
                call("CustomPlugin", "setAutolockPrevent", true));
        assertEquals(keepScreenOn, activity.getWindow().getAttributes().flags & keepScreenOn);

        call("CustomPlugin", "setAutolockPrevent", false);
        // The result is ignored here; only the cleared flag is checked.
        assertEquals(0, activity.getWindow().getAttributes().flags & keepScreenOn);

        // An argument that is not a boolean still gets OK status, but carries the error text as
        // its message.
        assertResult(PluginResult.Status.OK, "\"Error on executing the call.\"",
                call("CustomPlugin", "setAutolockPrevent", "sometimes"));
    }

    @Test
    public void callingCapabilityFollowsPhoneType() throws Exception {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone radio the capability is reported as the string "false", not a JSON
        // boolean.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertResult(PluginResult.Status.OK, "{\"callingcapability\":\"false\"}",
                call("CustomPlugin", "checkCallingCapability"));

        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        assertResult(PluginResult.Status.OK, "{\"callingcapability\":\"true\"}",
                call("CustomPlugin", "checkCallingCapability"));
    }

    @Test
    public void passwordIsSavedReadAndCleared() throws Exception {
        assertStatus(PluginResult.Status.OK, call("CustomPlugin", "savePassword", "s3cret"));
        assertResult(PluginResult.Status.OK, "{\"password\":\"s3cret\"}", call("CustomPlugin", "getSavedPassword"));

        // A missing argument yields an ERROR result rather than an exception, and the stored
        // password is left unchanged.
        assertStatus(PluginResult.Status.ERROR, call("CustomPlugin", "savePassword"));
        assertResult(PluginResult.Status.OK, "{\"password\":\"s3cret\"}", call("CustomPlugin", "getSavedPassword"));

        assertStatus(PluginResult.Status.OK, call("CustomPlugin", "clearPassword"));
        // After clearing, the key is still present with an empty string rather than being dropped.
        assertResult(PluginResult.Status.OK, "{\"password\":\"\"}", call("CustomPlugin", "getSavedPassword"));
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        for (String service : new String[] {"PhoneDialer", "CustomPlugin"}) {
            // For an unknown action execute returns false and sends nothing, which Cordova's
            // PluginManager treats as an invalid action.
            assertFalse(service, plugin(service).execute("noSuchAction", new JSONArray(), new Callbacks()));
        }
    }
}
