package com.ixririx.ipjh.helper;

/**
 * One emergency contact row: {id, userid, mobile, status, name, gender, userphoto}, whether it is
 * selected, and whether it may be removed.
 */
public class EmergencyContacts {
    private final String[] data;
    private boolean selected;
    private final boolean removable;
    private final boolean expanded;

    public EmergencyContacts(String[] data, boolean selected, boolean removable, boolean expanded) {
        this.data = data;
        this.selected = selected;
        this.removable = removable;
        this.expanded = expanded;
    }

    public String getContactId() { return data[0]; }
    public String getName() { return data[4]; }
    public String getGender() { return data[5]; }
    public String getPhotoUrl() { return data[6]; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
