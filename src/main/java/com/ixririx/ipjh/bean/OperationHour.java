/*
 * Describes one day's opening hours as start and end time strings, a three-letter day abbreviation
 * and a remark. It is Parcelable so it can travel in Intents or Bundles; the Parcel constructor
 * must read the fields in the same order writeToParcel writes them: startTime, day, endTime,
 * remark. getDayNumber and getDayName turn the abbreviation into an ordinal or an English name.
 */
package com.ixririx.ipjh.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class OperationHour implements Parcelable {
    private String startTime = "";
    private String day = "";
    private String endTime = "";
    private String remark = "";

    /**
     * Android uses this to rebuild instances from a Parcel.
     */
    public static Creator<OperationHour> CREATOR = new Creator<OperationHour>() {
        @Override
        public OperationHour createFromParcel(Parcel source) {
            return new OperationHour(source);
        }

        @Override
        public OperationHour[] newArray(int size) {
            return new OperationHour[size];
        }
    };

    /**
     * Read order must match writeToParcel, or fields land in the wrong members.
     */
    public OperationHour(Parcel source) {
        this.startTime = source.readString();
        this.day = source.readString();
        this.endTime = source.readString();
        this.remark = source.readString();
    }

    public OperationHour(String startTime, String day, String endTime, String remark) {
        this.startTime = startTime;
        this.day = day;
        this.endTime = endTime;
        this.remark = remark;
    }

    public String getRemark(){
        return remark;
    }

    /**
     * Maps the abbreviation case-insensitively to Monday = 1 through Sunday = 7, so "SAT" gives 6;
     * any other value logs an error and returns -1.
     */
    public int getDayNumber() {
        if (day.equalsIgnoreCase("mon"))
            return 1;
        else if (day.equalsIgnoreCase("tue"))
            return 2;
        else if (day.equalsIgnoreCase("wed"))
            return 3;
        else if (day.equalsIgnoreCase("thu"))
            return 4;
        else if (day.equalsIgnoreCase("fri"))
            return 5;
        else if (day.equalsIgnoreCase("sat"))
            return 6;
        else if (day.equalsIgnoreCase("sun"))
            return 7;
        else {
            Log.e("OperationHour", "Invalid day, check whether day is assigned properly");
            return -1;
        }
    }

    /**
     * Same matching as getDayNumber, so "Tue" gives "Tuesday"; unmatched values log and return
     * "Error".
     */
    public String getDayName(){
        if (day.equalsIgnoreCase("mon"))
            return "Monday";
        else if (day.equalsIgnoreCase("tue"))
            return "Tuesday";
        else if (day.equalsIgnoreCase("wed"))
            return "Wednesday";
        else if (day.equalsIgnoreCase("thu"))
            return "Thursday";
        else if (day.equalsIgnoreCase("fri"))
            return "Friday";
        else if (day.equalsIgnoreCase("sat"))
            return "Saturday";
        else if (day.equalsIgnoreCase("sun"))
            return "Sunday";
        else {
            Log.e("OperationHour", "Invalid day, check whether day is assigned properly");
            return "Error";
        }
    }

    public String getStartTime() {
        return startTime;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    public String getEndTime() {
        return endTime;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Changing this order requires the same change in the Parcel constructor.
        dest.writeString(startTime);
        dest.writeString(day);
        dest.writeString(endTime);
        dest.writeString(remark);
    }
}
