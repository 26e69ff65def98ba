package com.zenlabex.android.uc.univerge3c.ccp;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

/*
 * This class is the main Collaboration activity.
 * It reuses the existing implementation of CordovaActivity
 * and disables the back button.
 */

public class Collaboration extends CordovaActivity 
{
	private String lastURL = ""; 
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // init() creates appView, which setCustomUserAgent reads. The agent is also set before
        // loadUrl, so the first request already carries it.
        super.init();
        setCustomUserAgent();
        // Set by <content src="index.html" /> in config.xml
        String load_url = Config.getStartUrl();
        // Check and process if the activity is started
        // from deeplink or by sending new Intent
        Intent intent = getIntent();
        // An empty data string is treated the same as no data, so the start URL loads unchanged.
        if (intent.getDataString() != null && !intent.getDataString().isEmpty()) 
        {
        	String url = intent.getDataString();
    		lastURL = url;
        	load_url = load_url + "#handleOpenURL=" + url;
        }
        loadUrl(load_url);
    }
    /*
     * Prefixes the web view user agent with the application
     * name and version so that the Collaboration web view can be
     * distinguished from the device browser.
     */ 
    private void setCustomUserAgent()
    {
    	// Retrieve the web view assigned to the activity
        WebView webView = (WebView) appView.getEngine().getView();
        WebSettings settings = webView.getSettings();
 
        // Sets the custom user agent required.
        String useragent = settings.getUserAgentString();
        String appName = getString(R.string.app_name);
 
        String versionName = "1.0";
        
        try 
        {
    		versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    	}
        catch (PackageManager.NameNotFoundException e) 
    	{ 
    		// Don't do anything if there is no package with name
    		// Just use the default value that is already set for versionName
    	}
        // Example: name X and version 2.1 give "X-Android/2.1 " followed by the stock agent. A
        // null versionName appears as "null".
        settings.setUserAgentString(appName + "-Android/" + versionName + " " + useragent);
    }
     
    /**
     * Deep Linking to the Collaboration Application.
     * 
     * This will check for the intent object that is deep linked to kick 
     * start the Collaboration client.
     */
     @Override
     protected void onNewIntent(Intent intent)
     {
    	 super.onNewIntent(intent);
                  
    	 // Sets the new intent to activity so that when this activity is in resumed again
    	 // and when getIntent() is called it will be retrieved.
    	 setIntent(intent);
         
    	 if(intent.getDataString() != null && !intent.getDataString().isEmpty()) 
         {
        	 String url = intent.getDataString();
     		        	 
             WebView webView = (WebView) appView.getEngine().getView();
             // Pass the URL as a quoted JS string; '%' is escaped because
             // javascript: URLs are percent-decoded before execution.
             String javaScriptCode = "javascript:handleOpenURL(" + JSONObject.quote(url).replace("%", "%25") + ");";
             // The javascript: URL runs in the page already loaded, which must define
             // handleOpenURL.
             webView.loadUrl(javaScriptCode);
         }
     }
     
    @Override
    protected void onResume()
    {
    	super.onResume();
    }
    
    /**
     * super is not called, so the back key never finishes the activity.
     */
    @Override
	public void onBackPressed() 
    {
    	// Do nothing Disabling back button
    }    
}
