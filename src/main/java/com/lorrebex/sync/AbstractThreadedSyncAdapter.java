/*
 * Base for sync adapters: it keeps the context it is given, and subclasses must implement
 * onPerformSync to run one sync.
 */
package com.lorrebex.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

public abstract class AbstractThreadedSyncAdapter
{
    private Context mContext;
 
    public AbstractThreadedSyncAdapter(Context context, boolean autoInitialize)
    {
    	mContext = context;
    }

    public abstract void onPerformSync(
            Bundle extras, String authority, ContentResolver provider);
}
