package com.ixririx.ipjh.Object;

/**
 * One news or event item of the guest screens.
 */
public class PojoNewsObject {
    private final String id, subject, message, website, mediaName, date, imageUrl;

    public PojoNewsObject(String id, String subject, String message, String website, String mediaName,
                          String date, String imageUrl) {
        this.id = id;
        this.subject = subject;
        this.message = message;
        this.website = website;
        this.mediaName = mediaName;
        this.date = date;
        this.imageUrl = imageUrl;
    }

    public String getSubject() { return subject; }
    public String getMessage() { return message; }
    public String getWebsite() { return website; }
    public String getMediaName() { return mediaName; }
    public String getDate() { return date; }
    public String getImageUrl() { return imageUrl; }
}
