/*
 * Cordova plugin that routes five action names to private helpers, and each helper answers the
 * callback itself. The helpers toggle the window's keep-screen-on flag, report whether the device
 * has a telephony radio, and read, write or remove a "password" entry. All three password helpers
 * open the same private SharedPreferences file.
 */
package com.nortenor.plugin.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomPlugin  extends CordovaPlugin
{
	/**
	 * The preference file shared by getSavedPassword, savePassword and clearPassword, so all three
	 * see the same "password" entry.
	 */
	private static final String COLLABORATION_CLIENT_SHARED_PREF = "COLLABORATION_CLIENT_SHARED_PREF";
	
	/**
	 * Returns false only for an unrecognised action, which Cordova reports to the page as an
	 * invalid action.
	 */
	@Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException 
	{
		boolean isSupported = true; 
		
		if (action.equals("setAutolockPrevent")) 
		{
			setAutolockPrevent(args, callbackContext);
		}
		else if(action.equals("checkCallingCapability"))
		{
			checkCallingCapability(args, callbackContext);
		}
		else if(action.equals("getSavedPassword"))
		{
			getSavedPassword(callbackContext);
		}
		else if(action.equals("savePassword"))
		{
			savePassword(args, callbackContext);
		}
		else if(action.equals("clearPassword"))
		{
			clearPassword(callbackContext);
		}
		else 
		{
			isSupported = false;
		}
		
		return isSupported;
    }
	
	private void setAutolockPrevent(JSONArray args, CallbackContext callbackContext)  
    {
		// With null or empty args, the flag is left as it is and no result is sent.
		if (args != null && args.length() > 0) 
		{
			try 
			{
				// getBoolean also accepts the strings "true" and "false"; any other value throws
				// and is caught below.
				boolean allowAutolockPrevention = args.getBoolean(0);
				if(allowAutolockPrevention)
				{
					// Window flags are changed on the UI thread, so the change is posted there,
					// and the success below may be sent before the posted task runs.
					cordova.getActivity().runOnUiThread(new Runnable() 
					{
				        public void run() 
				        {
				        	cordova.getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				        }
				    });
				}
				else
				{
					cordova.getActivity().runOnUiThread(new Runnable() 
					{
				        public void run() 
				        {
				        	cordova.getActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				        }
				    });
				}
			}
			catch(Exception e)
			{
				// A bad argument is still reported through success, only with a different message,
				// so the page must compare the text to tell the outcomes apart.
				callbackContext.success("Error on executing the call.");
				return;
			}
			callbackContext.success("Successfully executed the call.");
		}
	}
	
	
	private void checkCallingCapability(JSONArray args, CallbackContext callbackContext)  
    {
		JSONObject objCapabilityInfo = new JSONObject();
		
		try
		{
			// Default set it as false before continuing with checking.
			objCapabilityInfo.put("callingcapability", "false");
		}
		catch(JSONException ex)
		{
			// Don't do anything with the exception
			// as there is nothing additional to do 
		}

		TelephonyManager telephonyService = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
	
		// Check if it is a phone device that have telephone capability.
		if (telephonyService.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) 
		{
			try
			{
				objCapabilityInfo.put("callingcapability", "false");
			}
			catch(JSONException ex){}
		}
		else
		{
			try
			{
				objCapabilityInfo.put("callingcapability", "true");
			}
			catch(JSONException ex){}
		}
		
		callbackContext.success(objCapabilityInfo);
	}
	
	private void getSavedPassword(CallbackContext callbackContext)  
    {
		try
		{
			SharedPreferences appSharedPref = cordova.getActivity().getSharedPreferences(COLLABORATION_CLIENT_SHARED_PREF, Context.MODE_PRIVATE);
			// A missing entry reads as an empty string, so a cleared or never-saved password looks
			// the same to the page as a saved empty one.
			String password = appSharedPref.getString("password", "");
			JSONObject objPassword = new JSONObject();
			objPassword.put("password", password);
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, objPassword);
   		 	callbackContext.sendPluginResult(pluginResult);
		}
		catch(Exception ex)
		{
			PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
   		 	callbackContext.sendPluginResult(pluginResult);
		}
	}
	
	private void savePassword(JSONArray args, CallbackContext callbackContext)  
    {
		if (args != null && args.length() > 0) 
		{
			try
			{
				// Store the password in shared preference
			    SharedPreferences settings = cordova.getActivity().getSharedPreferences(COLLABORATION_CLIENT_SHARED_PREF, Context.MODE_PRIVATE);
			    SharedPreferences.Editor editor = settings.edit();
			    editor.putString("password", args.getString(0));
			    // commit stores the change synchronously on the calling thread before OK is sent.
			    editor.commit();
			    
			    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
	   		 	callbackContext.sendPluginResult(pluginResult);
			}
			catch(Exception ex)
			{
				PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
		   		callbackContext.sendPluginResult(pluginResult);
			}
		}
		else
		{
			// Missing or empty args are answered with ERROR here, whereas setAutolockPrevent sends
			// nothing in that case.
			PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
	   		callbackContext.sendPluginResult(pluginResult);
		}
	}
	
	private void clearPassword(CallbackContext callbackContext)  
    {
		try
		{
			// Remove the password from shared preference
			SharedPreferences settings = cordova.getActivity().getSharedPreferences(COLLABORATION_CLIENT_SHARED_PREF, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// Removing an absent key is harmless, so clearing twice still reports OK.
			editor.remove("password");
			editor.commit();
			
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
	   		callbackContext.sendPluginResult(pluginResult);
		}
		catch(Exception ex)
		{
			PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR);
   		 	callbackContext.sendPluginResult(pluginResult);
		}
	}
}
