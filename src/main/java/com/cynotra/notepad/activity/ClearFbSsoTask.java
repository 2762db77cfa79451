/*
 * Lets a sign-out end the Facebook session before PreferenceAccount closes; clearNotes picks
 * whether the handler first wipes local notes (12) or only closes the screen (14). Only the first
 * client passed to execute is used, a null client or account skips the logout, and a thrown
 * exception is logged instead of stopping the task. The account is nulled after posting, so a
 * second onPostExecute would send nothing.
 */
package com.cynotra.notepad.activity;

import android.os.AsyncTask;
import android.util.Log;

import com.cynotra.notepad.R;
import com.social.facebook.FacebookClient;

/**
 * Calls logout on the given FacebookClient in the background, then posts 12 or 14 to the account handler.
 */
public final class ClearFbSsoTask extends AsyncTask<FacebookClient, Void, Void> {

    /**
     * Both the logout and the final message check this field, which is cleared after
     * onPostExecute.
     */
    private PreferenceAccount account = null;
    private boolean clearNotes = false;

    @Override
    protected final Void doInBackground(final FacebookClient... ssoFacebook) {
        return this.clearSsoState(ssoFacebook);
    }

    @Override
    protected final void onPostExecute(final Void nothing) {
        if (this.account != null) {
            // 12: clear the local notes and close, 14: close
            if (this.clearNotes) {
            	this.account.handler.sendEmptyMessage(12);
            } else {
            	this.account.handler.sendEmptyMessage(14);
            }
            this.account = null;
        }
    }

    public ClearFbSsoTask(final PreferenceAccount preferenceAccount, final boolean clearNotes) {
        super();
        this.account = preferenceAccount;
        this.clearNotes = clearNotes;
    }

    private Void clearSsoState(final FacebookClient... ssoFacebook) {
    	final FacebookClient fb = ssoFacebook[0];
        if (fb != null) {
            try {
                if (this.account != null) {
                    fb.logout(this.account);
                }
            } catch (final Exception ex) {
                Log.e(this.account.getString(R.string.app_name), "unable to clear FB SSO state", ex);
            }
        }
        return null;
    }
}
