/*
 * Holds one defect case (type, code, item, remarks, location, status and two attachment lists),
 * built empty, from a server JSON object or from an Android Parcel. The JSON constructor reads the
 * scalar keys in order, then parses ATTACHMENT and ATTACHMENT_RECTIFIED into Attachment lists. The
 * Parcel constructor reads back the same sequence that writeToParcel writes. The JSON constructor
 * sets rectified to false and does not touch selected.
 */
package com.ixririx.ipjh.entity.DefectReport;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ixririx.ipjh.entity.Attachment;
import com.ixririx.ipjh.utils.CommonUtilities;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Case implements Serializable, Parcelable {

    private String id;
    private String type;
    private String code;
    private String item;
    private String remark;
    private String location;
    private String rejectRemark;
    private String status;
    /**
     * The no-argument constructor sets both lists to empty ArrayLists, but the JSON constructor
     * sets either one to null when its key is empty or the text null, so cases built from JSON
     * need a null check before use.
     */
    private ArrayList<Attachment> attachments, rectifiedAttachments;
    private boolean rectified;
    /**
     * UI selection state. No constructor sets it, so it starts false, and it is not written to the
     * Parcel.
     */
    private boolean selected;

    /**
     * Every string field except location starts empty; location stays null until setLocation is
     * called.
     */
    public Case() {
        setId("");
        setType("");
        setCode("");
        setItem("");
        setRemark("");
        setStatus("");
        setRejectRemark("");
        setRectified(false);

        setAttachments(new ArrayList<>());
        setRectifiedAttachments(new ArrayList<>());
    }

    /**
     * Reads seven strings and one byte in exactly the order writeToParcel writes them. Fields
     * outside that sequence (rejectRemark and both attachment lists) keep their Java defaults,
     * which is null.
     */
    protected Case(Parcel in) {
        id = in.readString();
        type = in.readString();
        code = in.readString();
        item = in.readString();
        remark = in.readString();
        location = in.readString();
        status = in.readString();
        rectified = in.readByte() != 0;
    }

    /**
     * A missing key throws JSONException, which is caught and printed. Fields set before that key
     * keep their values, and later ones keep their defaults. For example, with no rejectRemark
     * key, rectified stays false and both lists stay null.
     */
    public Case(JSONObject json) {

        try {
            setId(json.getString("id"));
            setType(json.getString("type"));
            setCode(json.getString("code"));
            setItem(json.getString("item"));
            setRemark(json.getString("remark"));
            setLocation(json.getString("location"));
            setStatus(json.getString("status"));
            setRejectRemark(json.getString("rejectRemark"));
            setRectified(false);

            // getString turns a JSON null into the text null, so the check below treats an empty
            // value and a JSON null alike as having no attachments.
            String att = json.getString("ATTACHMENT");

            if (!TextUtils.isEmpty(att) && !att.equalsIgnoreCase("null")) {

                // Parsing the value's text lets ATTACHMENT be either a nested JSON array or a
                // string holding array text.
                JSONArray attachmentArray = new JSONArray(json.get("ATTACHMENT").toString());
                ArrayList<Attachment> attachments = new ArrayList<>();

                for (int i = 0; i < attachmentArray.length(); i++) {
                    JSONObject innerJson = attachmentArray.getJSONObject(i);
                    attachments.add(new Attachment(innerJson));
                }

                setAttachments(attachments);

            } else {
                setAttachments(null);
            }

            // Parsed the same way as ATTACHMENT. If this key is missing, the exception comes after
            // the first list has already been stored.
            String att_rectified = json.getString("ATTACHMENT_RECTIFIED");

            if (!TextUtils.isEmpty(att_rectified) && !att_rectified.equalsIgnoreCase("null")) {

                JSONArray attachmentArray = new JSONArray(json.get("ATTACHMENT_RECTIFIED").toString());
                ArrayList<Attachment> rectifyAttachments = new ArrayList<>();

                for (int i = 0; i < attachmentArray.length(); i++) {
                    JSONObject innerJson = attachmentArray.getJSONObject(i);
                    rectifyAttachments.add(new Attachment(innerJson));
                }

                setRectifiedAttachments(rectifyAttachments);

            } else {
                setRectifiedAttachments(null);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ArrayList<Attachment> getAttachments() {
        return attachments;
    }

    public ArrayList<Attachment> getRectifiedAttachments() {
        return rectifiedAttachments;
    }

    public String getCode() {
        return code;
    }

    public String getId() {
        return id;
    }

    public static final Creator<Case> CREATOR = new Creator<Case>() {
        @Override
        public Case createFromParcel(Parcel in) {
            return new Case(in);
        }

        @Override
        public Case[] newArray(int size) {
            return new Case[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getItem() {
        return item;
    }

    /**
     * Returns location through CommonUtilities.encodeSecureValue rather than as stored; getRemark
     * does the same for remark, and the other getters return raw fields.
     */
    public String getLocation() {
        return CommonUtilities.encodeSecureValue(location);
    }

    public String getRejectRemark() {
        return rejectRemark;
    }

    public String getRemark() {
        return CommonUtilities.encodeSecureValue(remark);
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public boolean isRectified() {
        return rectified;
    }

    public void setAttachments(ArrayList<Attachment> attachments) {
        this.attachments = attachments;
    }

    public void setRectifiedAttachments(ArrayList<Attachment> rectifiedAttachments) {
        this.rectifiedAttachments = rectifiedAttachments;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setRejectRemark(String rejectRemark) {
        this.rejectRemark = rejectRemark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * The write order must match the Parcel constructor; a write added or moved without its
     * matching read shifts every later value. rectified travels as a byte, 1 for true and 0 for
     * false.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(type);
        parcel.writeString(code);
        parcel.writeString(item);
        parcel.writeString(remark);
        parcel.writeString(location);
        parcel.writeString(status);
        parcel.writeByte((byte) (rectified ? 1 : 0));
    }

    public void setRectified(boolean rectified) {
        this.rectified = rectified;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
