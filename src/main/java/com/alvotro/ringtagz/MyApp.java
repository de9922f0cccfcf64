/*
 * Keeps a static handle to the Application instance, set in its constructor, so other classes can
 * get a Context without one of their own. It also holds a notification string and returns an empty
 * string instead of null.
 */
package com.alvotro.ringtagz;

import android.app.Application;
import android.content.Context;

public class MyApp extends Application {
	
    private static MyApp instance;
    private static String notificationParameter;

    public MyApp() {
    	instance = this;
    }

    public static Context getContext() {
        return instance;
    }
    
    public static void setNotificationParameter(String notification) {
    	notificationParameter = notification;
    }
    
    public static String getNotificationParameter() {
    	return (notificationParameter!=null ? notificationParameter : "");
    }
}
