// Stand-in for the social sign-in client (com.github.gorbin.asne): a network's access token.
package com.github.gorbin.asne.core;

public class AccessToken {
    public String token;
    public String secret;

    public AccessToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
