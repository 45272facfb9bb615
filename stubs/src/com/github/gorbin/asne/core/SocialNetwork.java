// Stand-in for the social sign-in client (com.github.gorbin.asne). Sign-in services are not
// rebuilt here: a network keeps its listeners, is never connected, and every request it is asked
// for ends in the listener's onError.
package com.github.gorbin.asne.core;

import android.support.v4.app.Fragment;

import com.github.gorbin.asne.core.listener.OnLoginCompleteListener;
import com.github.gorbin.asne.core.listener.OnRequestAccessTokenCompleteListener;
import com.github.gorbin.asne.core.listener.OnRequestSocialPersonCompleteListener;
import com.github.gorbin.asne.core.listener.base.SocialNetworkListener;

/**
 * Nothing is called when no listener is set, and the error carries this network's getID with a
 * null request id and null data; the login listener is stored here but nothing in this class ever
 * calls it.
 */
public abstract class SocialNetwork {
    protected final Fragment mSocialNetworkManager;
    private OnLoginCompleteListener mOnLoginCompleteListener;
    private OnRequestAccessTokenCompleteListener mOnRequestAccessTokenCompleteListener;
    private OnRequestSocialPersonCompleteListener mOnRequestCurrentPersonCompleteListener;

    protected SocialNetwork(Fragment fragment) {
        mSocialNetworkManager = fragment;
    }

    public abstract int getID();

    public boolean isConnected() {
        return false;
    }

    public void setOnLoginCompleteListener(OnLoginCompleteListener listener) {
        mOnLoginCompleteListener = listener;
    }

    public void setOnRequestAccessTokenCompleteListener(OnRequestAccessTokenCompleteListener listener) {
        mOnRequestAccessTokenCompleteListener = listener;
    }

    public void setOnRequestCurrentPersonCompleteListener(OnRequestSocialPersonCompleteListener listener) {
        mOnRequestCurrentPersonCompleteListener = listener;
    }

    public void requestAccessToken() {
        fail(mOnRequestAccessTokenCompleteListener);
    }

    public void requestCurrentPerson() {
        fail(mOnRequestCurrentPersonCompleteListener);
    }

    private void fail(SocialNetworkListener listener) {
        if (listener != null) {
            listener.onError(getID(), null, "social sign-in is not available", null);
        }
    }
}
