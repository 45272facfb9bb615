// Stand-in for the social sign-in client (com.github.gorbin.asne): a network's access token.
package com.github.gorbin.asne.core;

public class AccessToken {
    public String token;
}
