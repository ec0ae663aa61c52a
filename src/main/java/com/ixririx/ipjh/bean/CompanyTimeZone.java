package com.ixririx.ipjh.bean;

/**
 * A time zone the server offers: its display name and its zone id.
 */
public class CompanyTimeZone {
    private final String name;
    private final String timeZone;

    public CompanyTimeZone(String name, String timeZone) {
        this.name = name;
        this.timeZone = timeZone;
    }

    public String getName() { return name; }
    public String getTimeZone() { return timeZone; }
}
