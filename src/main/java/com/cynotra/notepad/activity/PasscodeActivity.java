/*
 * Lock screen that either records a new four-digit passcode or asks for the stored one, falling
 * back to the account password after repeated misses. onCreate binds the views and attaches a text
 * watcher and key listener to each digit field and a click listener to the password button. It
 * then picks the starting state from the intent action, the presence of a sync account and the
 * stored try count. Each watcher and listener is built with this activity, whose fields are
 * package-visible. The static helpers open the target note or note list and start an online
 * password check. A running check survives configuration changes through the retained instance.
 */
package com.cynotra.notepad.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynotra.notepad.R;
import com.lorrebex.account.Account;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Passcode entry activity.
 */
public class PasscodeActivity extends Activity {
    
    /** Current state */
    int state;
    
    /** The buffer to store the passcode in set mode */
    StringBuffer passcodeBuffer;
    
    /** Handler for the activity */
    Handler handler = new PasscodeHandler(this);
    
    /** Google Analytics Tracker */
    GoogleAnalyticsTracker tracker;
    
    /** Task used for password sync */
    PasscodeVerifyTask syncTask;
    
    /** Whether or not the user originally had an account that could be synced */
    boolean hasSyncAccount;
    
    /** Default shared preferences */
    SharedPreferences preferences;
    
    /** View fields */
    TextView headerText;
    /**
     * The four digit fields sit in passcodeContainer, and the password field and button sit in
     * passwordContainer; in password mode onCreate hides the first container and shows the second
     * along with the forgot-password footer.
     */
    LinearLayout passcodeContainer;
    EditText digitField0;
    EditText digitField1;
    EditText digitField2;
    EditText digitField3;
    LinearLayout passwordContainer;
    EditText passwordField;
    Button passwordButton;
    TextView footerText;
    TextView forgotPasswordFooter;

    /**
     * Opens the note passed in the intent, or the note list, and closes this activity.
     */
    static void startTargetActivity(PasscodeActivity activity) {
        // flags starts from a fresh intent, so it holds only what is added here. With a note URI
        // extra the note is opened directly, and CLEAR_TOP drops any activities above an existing
        // instance of it; without the extra the note list opens. NEW_TASK is always set, and
        // finish removes this screen so back does not return to it.
        Intent intent = new Intent();
        int flags = intent.getFlags();
        if (activity.getIntent().hasExtra("com.cynotra.intent.EXTRA_NOTE_URI")) {
            intent.setAction("com.cynotra.intent.action.VIEW_NOTE");
            intent.setData((Uri) activity.getIntent().getParcelableExtra("com.cynotra.intent.EXTRA_NOTE_URI"));
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | flags;
        } else {
            intent.setAction("com.cynotra.intent.action.NOTE_LIST");
        }
        intent.setFlags(flags | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Starts checking the entered password against the account when a network is available.
     */
    static void checkPasswordOnline(PasscodeActivity activity) {
        // Without a connectivity service or active network info the check is not started: a toast
        // explains why and the button is enabled again for another try. Otherwise the task gets
        // the account email and the typed password as its two parameters, and the title bar
        // spinner is shown.
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null) {
            String accountId = Account.create(activity.getApplicationContext()).email;
            activity.syncTask = new PasscodeVerifyTask(activity, activity);
            activity.syncTask.execute(new String[]{accountId, activity.passwordField.getText().toString()});
            activity.setProgressBarIndeterminateVisibility(true);
        } else {
            Toast.makeText(activity, R.string.sync_no_network, Toast.LENGTH_SHORT).show();
            activity.passwordButton.setEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Enable spinner for sync
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        // The progress feature requested above must come before setContentView, or the window
        // rejects it; it is what lets setProgressBarIndeterminateVisibility show the spinner.
        setContentView(R.layout.passcode);
        
        // Grab the default preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Track the page view
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.start(getString(R.string.google_analytics_code), 30, this);
        tracker.trackPageView("/PasscodeActivity");
        
        // After a configuration change the previous instance's verification task comes back here.
        // If it is still pending or running the spinner is shown again, and setActivity below
        // points the task at this new instance instead of the destroyed one.
        Object object = getLastNonConfigurationInstance();
        if (object != null) {
            try {
                if (object instanceof PasscodeVerifyTask) {
                    syncTask = (PasscodeVerifyTask) object;
                    if (syncTask != null) {
                        if (syncTask != null && (syncTask.getStatus() == AsyncTask.Status.PENDING || syncTask.getStatus() == AsyncTask.Status.RUNNING)) {
                            setProgressBarIndeterminateVisibility(true);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();                
            }
        }
        
        if (syncTask != null) {
            syncTask.setActivity(this);
        }
        
        headerText = (TextView) findViewById(R.id.passcode_header);
        
        passcodeContainer = (LinearLayout) findViewById(R.id.passcode_container);
        digitField0 = (EditText) findViewById(R.id.passcode_0);
        digitField1 = (EditText) findViewById(R.id.passcode_1);
        digitField2 = (EditText) findViewById(R.id.passcode_2);
        digitField3 = (EditText) findViewById(R.id.passcode_3);
        
        passwordContainer = (LinearLayout) findViewById(R.id.password_container);
        passwordField = (EditText) findViewById(R.id.password);
        passwordButton = (Button) findViewById(R.id.password_button);
        
        footerText = (TextView) findViewById(R.id.passcode_footer);
        forgotPasswordFooter = (TextView) findViewById(R.id.forgot_password_footer);
        
        // Each watcher gets its own field and the next one, and the last wraps round to the first
        // and is the only one flagged true, so the four fields form a ring in entry order.
        digitField0.addTextChangedListener(new PasscodeDigitWatcher(this, digitField0, digitField1, false));
        digitField1.addTextChangedListener(new PasscodeDigitWatcher(this, digitField1, digitField2, false));
        digitField2.addTextChangedListener(new PasscodeDigitWatcher(this, digitField2, digitField3, false));
        digitField3.addTextChangedListener(new PasscodeDigitWatcher(this, digitField3, digitField0, true));
        
        // No fullscreen extract UI for the input fields
        digitField0.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        digitField1.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        digitField2.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        digitField3.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        passwordField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        
        // Key listeners for the digit fields
        digitField0.setOnKeyListener(new PasscodeNoOpKeyListener(this));
        // The first field gets a no-op key listener, while each later field gets a listener class
        // of its own.
        digitField1.setOnKeyListener(new PasscodeFirstDigitKeyListener(this));
        digitField2.setOnKeyListener(new PasscodeSecondDigitKeyListener(this));
        digitField3.setOnKeyListener(new PasscodeThirdDigitKeyListener(this));
        
        // Add the button listeners.
        passwordButton.setOnClickListener(new PasscodeRetryListener(this));
        forgotPasswordFooter.setOnTouchListener(new PasscodeForgotPasswordTouchListener(this));
        // The forgot-password string resource is HTML, rendered through Html.fromHtml.
        forgotPasswordFooter.setText(Html.fromHtml(getString(R.string.passcode_forgot_password_text)));
        
        // Figure out which state we should start in processing the intent
        hasSyncAccount = !"none".equals(Account.create(getApplicationContext()).loginType);
        // hasSyncAccount is true for any login type other than none, a null one included. The set
        // action starts in state 0, and the enter action starts in state 2 unless the try count
        // forces another mode. Any other action throws, so the activity cannot start without one
        // of these two.
        if ("com.cynotra.intent.action.SET_PASSCODE".equals(getIntent().getAction())) {
            state = 0;
            headerText.setText(getString(R.string.passcode_enter_new_passcode));
        } else if ("com.cynotra.intent.action.ENTER_PASSCODE".equals(getIntent().getAction())) {
            // With a sync account, five or more recorded misses switch to state 3, password entry.
            // The digit container is swapped for the password container and the footer is blanked,
            // and the button stays disabled while a retained check is pending or running. For
            // example, tries = 5 lands here, and tries = 4 falls through to normal passcode entry.
            if (hasSyncAccount && preferences.getInt("prefs_passcode_tries", 0) >= 5) {
                // Password entry
                state = 3;
                headerText.setText(getString(R.string.passcode_enter_password));
                
                passcodeContainer.setVisibility(View.GONE);
                passwordContainer.setVisibility(View.VISIBLE);
                
                /* No footer text in the password field */
                footerText.setText("");
                footerText.setVisibility(View.INVISIBLE);
                
                // Show the forgot password option
                forgotPasswordFooter.setVisibility(View.VISIBLE);
                
                // If we have a sync task running disable the button
                if (syncTask != null && (syncTask.getStatus() == AsyncTask.Status.PENDING || syncTask.getStatus() == AsyncTask.Status.RUNNING)) {
                    passwordButton.setEnabled(false);
                }
            } else if (!hasSyncAccount && preferences.getInt("prefs_passcode_tries", 0) >= 10) {
                if (System.currentTimeMillis() > preferences.getLong("prefs_passcode_timestamp_second", 0)) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.remove("prefs_passcode_timestamp_second");
                    editor.remove("prefs_passcode_tries");
                    editor.commit();
                    
                    state = 2;
                    headerText.setText(getString(R.string.passcode_enter_passcode));
                } else {
                    state = 2;
                    headerText.setText(getString(R.string.passcode_enter_passcode));
                    
                    // Disable the edittext fields.
                    digitField0.setEnabled(false);
                    digitField1.setEnabled(false);
                    digitField2.setEnabled(false);
                    digitField3.setEnabled(false);                    
                    
                    // Set the footer text
                    footerText.setText(getString(R.string.passcode_passcode_incorrect_exceeded));
                    footerText.setVisibility(View.VISIBLE);
                }
            } else {
                state = 2;
                headerText.setText(getString(R.string.passcode_enter_passcode));
            }
        } else {
            throw new IllegalStateException();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if (tracker != null) {
            tracker.stop();
        }
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // The task, even a null one, is what onCreate reads back through
        // getLastNonConfigurationInstance after a rotation.
        return syncTask;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In set mode keys behave normally, so the user can back out. While a passcode is being
        // entered, back and search are consumed so they cannot dismiss the lock screen.
        if ("com.cynotra.intent.action.SET_PASSCODE".equals(getIntent().getAction())) {
            return super.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK) {
            // Do nothing here
            return true;
        } else {
            // All other key presses aren't interesting at the time.
            return super.onKeyDown(keyCode, event);
        }
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key-up follows the same rule as onKeyDown, so the matching release of back or search is
        // consumed too.
        if ("com.cynotra.intent.action.SET_PASSCODE".equals(getIntent().getAction())) {
            return super.onKeyUp(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK) {
            // Do nothing here
            return true;
        } else {
            // All other key presses aren't interesting at the time.
            return super.onKeyUp(keyCode, event);
        }
    }
}
