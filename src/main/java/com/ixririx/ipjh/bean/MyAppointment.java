package com.ixririx.ipjh.bean;

/**
 * A resident's key-collection booking; the rating fields are null until it has been rated.
 */
public class MyAppointment {
    private final String id, date, status, adminName, remark, createdTime, modifiedTime;
    private final String rating, ratingRemark, ratingCreatedTime;

    public MyAppointment(String id, String date, String status, String adminName, String remark,
                         String createdTime, String modifiedTime, String rating, String ratingRemark,
                         String ratingCreatedTime) {
        this.id = id;
        this.date = date;
        this.status = status;
        this.adminName = adminName;
        this.remark = remark;
        this.createdTime = createdTime;
        this.modifiedTime = modifiedTime;
        this.rating = rating;
        this.ratingRemark = ratingRemark;
        this.ratingCreatedTime = ratingCreatedTime;
    }

    public String getId() { return id; }
    public String getDate() { return date; }
    public String getStatus() { return status; }
    public String getRemark() { return remark; }
    public String getRatingCreatedTime() { return ratingCreatedTime; }

    public boolean hasRating() {
        return rating != null;
    }
}
