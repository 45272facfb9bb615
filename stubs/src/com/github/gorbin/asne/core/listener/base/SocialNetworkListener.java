// Stand-in for the social sign-in client (com.github.gorbin.asne): the error callback every
// listener shares.
package com.github.gorbin.asne.core.listener.base;

public interface SocialNetworkListener {
    void onError(int socialNetworkID, String requestID, String errorMessage, Object data);
}
