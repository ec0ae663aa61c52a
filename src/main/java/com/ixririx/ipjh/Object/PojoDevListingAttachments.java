package com.ixririx.ipjh.Object;

import java.io.Serializable;

/**
 * A photo or video of a development listing.
 */
public class PojoDevListingAttachments implements Serializable {
    private final String id, type, url;

    public PojoDevListingAttachments(String id, String type, String url) {
        this.id = id;
        this.type = type;
        this.url = url;
    }

    public String getType() { return type; }
    public String getUrl() { return url; }
}
