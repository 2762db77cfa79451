package com.lorrebex.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorrebex.account.Account;
import com.lorrebex.account.AccountLoadTask;
import com.lorrebex.auth.ApiClient;

/**
 * Runs a sync for the signed-in account on its own thread, one start after another, for the
 * actions com.cynotra.intent.action.SYNC and SYNC_SCHEDULED. Every run refreshes the account info
 * first, which is all SYNC_ON_SIGNIN needs; SYNC_USER_INFO_ONLY stops there, and so does
 * SYNC_SCHEDULED off Wi-Fi unless noteprefs_sync_policy is "any". While it runs,
 * sync_service_syncing is true and SYNC_STATE is broadcast every 15 s; at the end SYNC_STATE false
 * goes out with SYNC_MODE set to the action.
 */
public class SyncService extends IntentService {
    private SyncStateHandler handler;

    public SyncService() {
        super("SyncService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new SyncStateHandler(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (intent == null || !Account.create(this).isLoggedIn()
                || connManager == null || connManager.getActiveNetworkInfo() == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putBoolean("sync_service_syncing", true).commit();
        handler.sendEmptyMessage(0);
        try {
            new AccountLoadTask(this).execute().get();
            boolean policyAllows = "any".equals(prefs.getString("noteprefs_sync_policy", "any"))
                    || connManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI
                    || !"com.cynotra.intent.action.SYNC_SCHEDULED".equals(intent.getAction());
            if (policyAllows && !intent.getBooleanExtra("com.cynotra.intent.extra.SYNC_USER_INFO_ONLY", false)) {
                ApiClient api = new ApiClient(this);
                new NoteSyncAdapter(this, api).sync();
                api.close();
            }
        } catch (Exception e) {
            Log.e("AKCatchSync", "sync failed", e);
        }
        handler.removeMessages(0);
        prefs.edit().putBoolean("sync_service_syncing", false).commit();
        Intent done = new Intent("com.cynotra.intent.action.SYNC_STATE");
        done.putExtra("com.cynotra.intent.extra.SYNC_STATE", false);
        done.putExtra("com.cynotra.intent.extra.SYNC_MODE", intent.getAction());
        sendBroadcast(done);
    }

    @Override
    public void onDestroy() {
        handler.removeMessages(0);
        super.onDestroy();
    }
}
