/*
 * Creates or reuses a SocialNetworkManager fragment that holds Facebook and Google Plus networks,
 * and attaches one login-complete listener to each network that has initialized.
 * initSocialNetworkManager first looks the manager up by tag in the fragment's FragmentManager.
 * When none is found, it builds the manager, commits it under that tag and registers itself for
 * the initialization callback, which attaches the listener later. When one is found and it already
 * has initialized networks, the listener is attached at once. Both paths read the listener stored
 * in the field.
 */
package ua.com.alrato.registration;

import android.support.v4.app.Fragment;

import com.github.gorbin.asne.core.SocialNetwork;
import com.github.gorbin.asne.core.SocialNetworkManager;
import com.github.gorbin.asne.core.listener.OnLoginCompleteListener;
import com.github.gorbin.asne.facebook.FacebookSocialNetwork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BibiSocialNetworkManager
        implements SocialNetworkManager.OnInitializationCompleteListener {

    public static final String SOCIAL_NETWORK_TAG = "SocialIntegrationMain.SOCIAL_NETWORK_TAG";

    private static final ArrayList<String> FACEBOOK_SCOPE = new ArrayList<>();

    private static final String[] VK_SCOPE = new String[]{
            "friends",
            "wall",
            "photos",
            "nohttps",
            "status"
    };
    private SocialNetworkManager mSocialNetworkManager;
    private OnLoginCompleteListener mOnLoginCompleteListener;

    static {
        // Arrays.asList gets one string here, so the list holds a single entry that contains the
        // comma.
        FACEBOOK_SCOPE.addAll(Arrays.asList(
                "public_profile, email"));
    }

    /**
     * Init and configure Social networks
     */
    public SocialNetworkManager initSocialNetworkManager(Fragment fragment, OnLoginCompleteListener mOnLoginCompleteListener) {
        this.mOnLoginCompleteListener = mOnLoginCompleteListener;

        // findFragmentByTag returns null when nothing is registered under the tag. The cast
        // assumes that any fragment under this tag is a SocialNetworkManager.
        mSocialNetworkManager = (SocialNetworkManager) fragment.getFragmentManager().findFragmentByTag(SOCIAL_NETWORK_TAG);

        //if SocialNetworkManager not initialized then initiate it
        if (mSocialNetworkManager == null) {
            mSocialNetworkManager = new SocialNetworkManager();
            //init networks you need in application
            //FACEBOOK
            SocialNetwork fbNetwork = new FacebookSocialNetwork(fragment, FACEBOOK_SCOPE);
            mSocialNetworkManager.addSocialNetwork(fbNetwork);

            //GOOGLE_PLUS
            SocialNetwork gpNetwork = new GooglePlusSocialNetwork(fragment);
            mSocialNetworkManager.addSocialNetwork(gpNetwork);

            //add manager to fragment
            fragment
                    .getFragmentManager()
                    .beginTransaction()
                    .add(mSocialNetworkManager, SOCIAL_NETWORK_TAG)
                    .commit();

            //listener will invoked after initialization of all networks
            mSocialNetworkManager.setOnInitializationCompleteListener(this);

            //if networkManager have network just set listener
        } else if (!mSocialNetworkManager.getInitializedSocialNetworks().isEmpty()) {
            // If the manager exists but none of its networks has initialized yet, neither branch
            // attaches the listener.
            List<SocialNetwork> socialNetworks = mSocialNetworkManager.getInitializedSocialNetworks();
            for (SocialNetwork socialNetwork : socialNetworks) {
                socialNetwork.setOnLoginCompleteListener(mOnLoginCompleteListener);
            }
        }
        return mSocialNetworkManager;
    }

    @Override
    public void onSocialNetworkManagerInitialized() {
        //when init SocialNetworks - get and setup login only for initialized SocialNetworks
        for (SocialNetwork socialNetwork : mSocialNetworkManager.getInitializedSocialNetworks()) {
            // Only networks reported as initialized get the listener stored by the latest
            // initSocialNetworkManager call.
            socialNetwork.setOnLoginCompleteListener(mOnLoginCompleteListener);
        }
    }
}
