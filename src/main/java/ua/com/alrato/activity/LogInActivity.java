/*
 * Hosts the sign-in, sign-up and password-restore forms in one container. It picks the first form
 * from the int extra HomeActivity sets and titles the toolbar to match. It also keeps one static
 * progress dialog that callers can show and hide. Activity results are forwarded to a fragment
 * looked up by a fixed tag.
 */
package ua.com.alrato.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import ua.com.bebeep.R;
import ua.com.alrato.fragment.RestorePasswordFragment;
import ua.com.alrato.fragment.SignInFragment;
import ua.com.alrato.fragment.SignUpFragment;

public class LogInActivity extends AppCompatActivity {

    public static final int SIGN_UP_FRAGMENT_TAG = 1;
    public static final int SIGN_IN_FRAGMENT_TAG = 2;

    private String mActionBarTitle;
    private Toolbar toolbar;
    /**
     * Static, so it can be shown and hidden without an activity instance. Each showProgress call
     * overwrites the reference, so hideProgress dismisses only the most recent dialog.
     */
    private static ProgressDialog sProgressDialog;
    private int mFragmentTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Intent intent = getIntent();
        if (intent != null) {
            // The default 0 matches neither tag, so an intent without the extra adds no fragment
            // and leaves the title null.
            mFragmentTag = intent.getIntExtra(HomeActivity.EXTRA_FRAGMENT, 0);
        }

        setUpActionBar(getActionBarTitle(mFragmentTag));
        // On recreation the fragment manager restores the existing form, so adding one again would
        // stack a second form in the container.
        if (savedInstanceState == null) {
            setUpFragment(mFragmentTag);
        }
    }

    private void setUpActionBar(String title) {
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);

        // getSupportActionBar is non-null here because setSupportActionBar has just been given the
        // toolbar.
        getSupportActionBar().setTitle(title);
    }

    private void setUpFragment(int tag) {
        switch (tag) {
            case SIGN_IN_FRAGMENT_TAG:
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.container, new SignInFragment())
                        .commit();
                break;

            case SIGN_UP_FRAGMENT_TAG:
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.container, new SignUpFragment())
                        .commit();
                break;
        }
    }

    public void showRestorePasswordFragment() {
        RestorePasswordFragment fragment = new RestorePasswordFragment();
        // replace removes the current form, and with no addToBackStack, Back leaves the activity
        // instead of returning to that form.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }

    /**
     * Also writes mActionBarTitle; for an unknown tag the field keeps its previous value, which is
     * null on the first call.
     */
    private String getActionBarTitle(int tag) {
        switch (tag) {
            case SIGN_IN_FRAGMENT_TAG:
                mActionBarTitle = getString(R.string.sign_in_action_bar_title);
                break;

            case SIGN_UP_FRAGMENT_TAG:
                mActionBarTitle = getString(R.string.sign_up_action_bar_title);
                break;
        }

        return mActionBarTitle;
    }

    public static void showProgress(String message, Context context) {
        sProgressDialog = new ProgressDialog(context);
        sProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        sProgressDialog.setMessage(message);
        sProgressDialog.setCancelable(false);
        sProgressDialog.setCanceledOnTouchOutside(false);
        sProgressDialog.show();
    }

    public static void hideProgress() {
        if (sProgressDialog != null) {
            sProgressDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results go only to a fragment added under this exact tag; when none is found they stop
        // after the superclass call.
        Fragment fragment =
                getSupportFragmentManager().findFragmentByTag("SocialIntegrationMain.SOCIAL_NETWORK_TAG");

        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
