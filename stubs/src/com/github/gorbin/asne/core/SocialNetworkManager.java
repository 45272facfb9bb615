// Stand-in for the social sign-in client (com.github.gorbin.asne): the headless fragment that
// holds the networks. Once added to its activity every network counts as initialized and the
// initialization listener is told.
package com.github.gorbin.asne.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A listener set after onCreate is called at once, and getInitializedSocialNetworks returns a copy
 * of the networks in the order they were added.
 */
public class SocialNetworkManager extends Fragment {
    private final Map<Integer, SocialNetwork> mSocialNetworksMap = new LinkedHashMap<>();
    private OnInitializationCompleteListener mOnInitializationCompleteListener;
    private boolean mInitialized;

    public interface OnInitializationCompleteListener {
        void onSocialNetworkManagerInitialized();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInitialized = true;
        if (mOnInitializationCompleteListener != null) {
            mOnInitializationCompleteListener.onSocialNetworkManagerInitialized();
        }
    }

    public void addSocialNetwork(SocialNetwork socialNetwork) {
        // Networks are keyed by getID, so adding one with an id already present replaces the
        // earlier network.
        mSocialNetworksMap.put(socialNetwork.getID(), socialNetwork);
    }

    public SocialNetwork getSocialNetwork(int id) {
        return mSocialNetworksMap.get(id);
    }

    public List<SocialNetwork> getInitializedSocialNetworks() {
        return mInitialized ? new ArrayList<>(mSocialNetworksMap.values()) : new ArrayList<SocialNetwork>();
    }

    public void setOnInitializationCompleteListener(OnInitializationCompleteListener listener) {
        mOnInitializationCompleteListener = listener;
        if (mInitialized && listener != null) {
            listener.onSocialNetworkManagerInitialized();
        }
    }
}
