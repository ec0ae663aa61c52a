/*
 * Models a file attachment's ID, name, link, format, type and remark, filled from setters, direct
 * arguments or a JSON object whose missing keys fall back to empty strings. Format strings drive
 * classification: isImage and isVideo test them case-insensitively, while setCategoryFromFormat
 * and loadThumbnail switch on exact lowercase values. loadThumbnail fills a transient bitmap,
 * decoding images through the shared ImageLoader or grabbing a video frame via extractThumbnail,
 * so the thumbnail is dropped when the object is serialized.
 */
package com.ixririx.ipjh.entity;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class Attachment implements Serializable {

    private String id;
    private String name;
    private String link;
    private String format;
    private String remark;
    private String category;
    private transient Bitmap thumbnail;
    private String attachType;

    /**
     * Every text field except remark starts empty, and category resolves to document, the default
     * branch for an empty format.
     */
    public Attachment() {
        super();
        setId("");
        setName("");
        setLink("");
        setFormat("");
        setThumbnail(null);
        setCategoryFromFormat("");
        setType("");
    }

    /**
     * Leaves remark, type, category and thumbnail null.
     */
    public Attachment(String id, String name, String link, String format) {
        this.id = id;
        this.name = name;
        this.link = link;
        this.format = format;
    }

    /**
     * Each key is read independently, so one missing or invalid key prints a stack trace and
     * becomes an empty string without affecting the others; category is not set here.
     */
    public Attachment(JSONObject attachment) {
        try {
            this.id = attachment.getString("attachmentId");
        } catch (JSONException e) {
            e.printStackTrace();
            this.id = "";
        }

        try {
            this.name = attachment.getString("attachmentName");
        } catch (JSONException e) {
            e.printStackTrace();
            this.name = "";
        }

        try {
            this.link = attachment.getString("attachmentLink");
        } catch (JSONException e) {
            e.printStackTrace();
            this.link = "";
        }

        try {
            this.format = attachment.getString("attachmentFormat");
        } catch (JSONException e) {
            e.printStackTrace();
            this.format = "";
        }

        try {
            this.attachType = attachment.getString("attachmentType");
        } catch (JSONException e) {
            e.printStackTrace();
            this.attachType = "";
        }

        try {
            this.remark = attachment.getString("attachmentRemark");
        } catch (JSONException e) {
            e.printStackTrace();
            this.remark = "";
        }
    }

    /**
     * Opens the media source from a local path with empty headers and takes a representative
     * frame; any failure returns null, and a created retriever is released in every case, with
     * release errors printed rather than thrown.
     */
    private Bitmap extractThumbnail(String filePath) {
        MediaMetadataRetriever metaRetriever = null;
        Bitmap bitmap = null;
        try {
            metaRetriever = new MediaMetadataRetriever();
            metaRetriever.setDataSource(filePath, new HashMap<String, String>());
            bitmap = metaRetriever.getFrameAtTime();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (metaRetriever != null) {
                try {
                    metaRetriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Exact, case-sensitive match: mp4 gives video, png gives image, and anything else, including
     * MP4 or an empty string, gives document.
     */
    private void setCategoryFromFormat(String format) {
        String category;
        switch (format) {
            case "avi":
            case "mp4":
            case "flv":
            case "mov":
            case "wmv":
                category = "video";
                break;
            case "jpg":
            case "jpeg":
            case "png":
            case "pneg":
                category = "image";
                break;
            default:
                category = "document";
                break;
        }
        this.category = category;
    }

    public String getFormat() {
        return this.format;
    }

    public String getId() {
        return this.id;
    }

    public String getLink() {
        return this.link;
    }

    public String getName() {
        return this.name;
    }

    public String getRemark(){
        return  this.remark;
    }

    public String getType(){
        return this.attachType;
    }

    /**
     * A null or empty format is not an image; otherwise matching ignores case, so JPG counts.
     */
    public boolean isImage() {
        if (TextUtils.isEmpty(this.format)) return false;
        if (this.format.equalsIgnoreCase("jpg") ||
                this.format.equalsIgnoreCase("jpeg") ||
                this.format.equalsIgnoreCase("png") ||
                this.format.equalsIgnoreCase("pneg")) {
            return true;
        }
        return false;
    }

    /**
     * Same case-insensitive test as isImage, with 3gp also accepted as video.
     */
    public boolean isVideo() {
        if (TextUtils.isEmpty(this.format)) return false;
        if (this.format.equalsIgnoreCase("avi") ||
                this.format.equalsIgnoreCase("flv") ||
                this.format.equalsIgnoreCase("mp4") ||
                this.format.equalsIgnoreCase("wmv") ||
                this.format.equalsIgnoreCase("mov") ||
                this.format.equalsIgnoreCase("3gp")) {
            return true;
        }
        return false;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * Listed video types take a frame from the file; listed image types decode synchronously on
     * the calling thread with memory and disk caching and EXIF orientation applied; any other type
     * sets the thumbnail to null.
     */
    public void loadThumbnail(String filePath, String fileType) {
        ImageLoader imageLoader = ImageLoader.getInstance();

        Bitmap bitmap = null;
        // Matching is case-sensitive, and a null fileType throws NullPointerException.
        switch (fileType) {
            case "avi":
            case "mp4":
            case "flv":
            case "mov":
            case "wmv":
                bitmap = extractThumbnail(filePath);
                break;
            case "jpg":
            case "png":
            case "jpeg":
            case "pneg":
                if (!filePath.equalsIgnoreCase("")) {
                    bitmap = imageLoader.loadImageSync(filePath, new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .considerExifParams(true)
                            .build());
                } else {
                    // an empty path leaves the current thumbnail untouched
                    return;
                }
                break;
        }
        this.thumbnail = bitmap;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRemark(String remark){
        this.remark = remark;
    }

    public void setType(String type) {
        this.attachType = type;
    }

}
