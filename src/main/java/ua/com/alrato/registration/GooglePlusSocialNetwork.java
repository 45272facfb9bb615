package ua.com.alrato.registration;

import android.support.v4.app.Fragment;

import com.github.gorbin.asne.core.SocialNetwork;

/**
 * Google Plus network for the social network manager; SignUpFragment maps its id to google_id.
 */
public class GooglePlusSocialNetwork extends SocialNetwork {
    public static final int ID = 3;

    public GooglePlusSocialNetwork(Fragment fragment) {
        super(fragment);
    }

    @Override
    public int getID() {
        return ID;
    }
}
