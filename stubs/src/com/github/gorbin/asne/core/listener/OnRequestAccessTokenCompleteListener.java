// Stand-in for the social sign-in client (com.github.gorbin.asne): told when the network's access
// token is known.
package com.github.gorbin.asne.core.listener;

import com.github.gorbin.asne.core.AccessToken;
import com.github.gorbin.asne.core.listener.base.SocialNetworkListener;

public interface OnRequestAccessTokenCompleteListener extends SocialNetworkListener {
    void onRequestAccessTokenComplete(int socialNetworkID, AccessToken accessToken);
}
