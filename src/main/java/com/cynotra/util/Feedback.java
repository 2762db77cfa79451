package com.cynotra.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

/**
 * Helper class to deal with sending feedback.
 */
public class Feedback
{ 
    private String version = "x.xx";
    private Context mContext;
    
    /**
     * Constructs a new Feedback instance.
     * @param context
     * 			Context to be used with this Feedback instance.
     * @throws IllegalArgumentException
     * 			Thrown if context == null.
     */
    public Feedback(Context context) throws IllegalArgumentException {
        if (context == null) {
            throw(new IllegalArgumentException());
        }

        mContext = context;
        
        // The version is looked up under a fixed package name, not the context's own package. If
        // that package is not found, version keeps "x.xx" and the subject reads "AK Notepad x.xx".
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo("com.cynotra.notepad", 0);
           
            version = pInfo.versionName;
    		
        } catch(PackageManager.NameNotFoundException e) {
        	// Package not installed, keep the default version string
        	e.printStackTrace();
        }	
    }
    
    /**
     * Builds and returns an Intent to send feedback.
     * @param prefilled
     * 			Prefilled feedback text to send along with device and app info.
     */
    public Intent getIntent(String prefilled) {
        /* Create new Intent. */
        Intent intent = new Intent(Intent.ACTION_VIEW);
            
        /* Add extras to Intent. */
    	 intent.setData(Uri.parse("mailto:help@feedback.example"));
         // A versionName of "2.1" gives the subject "AK Notepad 2.1".
         intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "AK Notepad " + version);
        
        /* Append device information to the feedback text. */
        String deviceInfo = "";
        
        // If reading the Build fields throws, deviceInfo stays empty and the body carries only the
        // prefilled text.
        try {
			deviceInfo = "\n\n----\n" +
			    "Device: "  + Build.MODEL + " (\"" + Build.DEVICE + "\")\n" +
			    "Brand: "   + Build.BRAND + "\n" +
			    "OS: "      + "Android " + Build.VERSION.RELEASE + "\n" +
			    "Build: "   + Build.DISPLAY;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
        
        // A null prefilled text gives a body that is only the device block, which starts with two
        // blank lines.
        if(prefilled != null) {
            intent.putExtra(Intent.EXTRA_TEXT, prefilled + deviceInfo);
        }
        else {
            intent.putExtra(Intent.EXTRA_TEXT, deviceInfo);
        }

        /* Return Intent. */
        return(intent);
    }
}
