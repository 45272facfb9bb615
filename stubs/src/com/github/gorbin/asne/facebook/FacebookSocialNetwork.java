// Stand-in for the social sign-in client's Facebook network (com.github.gorbin.asne.facebook).
// Sign-in services are not rebuilt: see SocialNetwork.
package com.github.gorbin.asne.facebook;

import android.support.v4.app.Fragment;

import com.github.gorbin.asne.core.SocialNetwork;

import java.util.List;

public class FacebookSocialNetwork extends SocialNetwork {
    public static final int ID = 4;
    public FacebookSocialNetwork(Fragment fragment, List<String> permissions) {
        super(fragment);
    }

    @Override
    public int getID() {
        return ID;
    }
}
