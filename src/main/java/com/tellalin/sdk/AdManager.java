/*
 * A process-wide singleton that holds the application context and id passed to init; until init
 * runs, the context is null and the id is empty.
 */
package com.tellalin.sdk;

import android.content.Context;

/**
 * Holds what the app hands the SDK at start: its context and its application id.
 */
public class AdManager
{
    private static final AdManager INSTANCE = new AdManager();
    private Context applicationContext = null;
    private String  applicationId      = "";

    public static AdManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Called once by the app at start.
     */
    public void init(Context context, String applicationId)
    {
        // Keeping the application context rather than the passed activity avoids holding an
        // activity past its life.
        this.applicationContext = context.getApplicationContext();
        this.applicationId = applicationId;
    }

    public Context getApplicationContext()
    {
        return applicationContext;
    }

    public String getApplicationId()
    {
        return applicationId;
    }
}
