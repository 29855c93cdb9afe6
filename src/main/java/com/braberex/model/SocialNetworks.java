/*
 * Lists one social network entry by numeric id, name and URL, all readable only.
 */
package com.braberex.model;

public class SocialNetworks {
    private int sId;
    private String name;
    private String url;

    public int getsId() {
        return sId;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
