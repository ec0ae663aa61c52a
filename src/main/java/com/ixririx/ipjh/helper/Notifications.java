package com.ixririx.ipjh.helper;

/**
 * One notification row: the server's fields in the order
 * {id, userphoto, gender, title, createdtime, content, read, type, typeid, senderid},
 * and its list state (selected, checkbox shown, expanded).
 */
public class Notifications {
    private final String[] data;
    private boolean selected;
    private boolean checkboxShown;
    private boolean expanded;
    private boolean read;

    public Notifications(String[] data, boolean selected, boolean checkboxShown, boolean expanded) {
        this.data = data;
        this.selected = selected;
        this.checkboxShown = checkboxShown;
        this.expanded = expanded;
        this.read = "Y".equalsIgnoreCase(data[6]) || "1".equals(data[6]);
    }

    public String getId() { return data[0]; }
    public String getPhoto() { return data[1]; }
    public String getGender() { return data[2]; }
    public String getTitle() { return data[3]; }
    public String getCreatedTime() { return data[4]; }
    public String getContent() { return data[5]; }
    public String getType() { return data[7]; }
    public String getTypeId() { return data[8]; }
    public String getSenderId() { return data[9]; }

    public boolean isRead() { return read; }
    public void setRead(boolean read) { this.read = read; }
}
