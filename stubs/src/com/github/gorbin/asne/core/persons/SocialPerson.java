// Stand-in for the social sign-in client (com.github.gorbin.asne): a network's profile of a person.
package com.github.gorbin.asne.core.persons;

public class SocialPerson {
    public String id;
    public String name;
    public String avatarURL;
    public String email;

    @Override
    public String toString() {
        return "SocialPerson{id='" + id + "', name='" + name + "', email='" + email + "'}";
    }
}
