/*
 * Cordova plugin that handles the "call" action by starting an ACTION_CALL intent from the host
 * activity on a background thread. It reports success, or the exception message, to the page.
 */
package com.norlarix.phonedialer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class PhoneDialer extends CordovaPlugin {

    
    /**
     * Only "call" is handled, and it returns true at once, before the background task finishes.
     * Any other action returns false, so Cordova reports it as unsupported.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean result = false;
        if ("call".equals(action)) {
            // A missing first argument makes getString throw JSONException out of execute before
            // anything is scheduled.
            final String phoneNumber = args.getString(0);
            // The call runs on Cordova's thread pool, and success is sent once startActivity
            // returns; if it can't start the call, the page gets the error instead.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        call(phoneNumber, callbackContext);
                        callbackContext.success();
                    } catch (ActivityNotFoundException | SecurityException e) {
                        callbackContext.error(e.getMessage());
                    }
                    }
                });
            result = true;
        }
        return result;
    }

    private void call(String number, CallbackContext callbackContext) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse(number));
        cordova.getActivity().startActivity(callIntent); 
    }
}
