package com.ixririx.ipjh.utils;

import com.loopj.android.http.RequestParams;

/**
 * Asks the server to e-mail a visit pass (one-time, multiple or recurring visit) to the person
 * who was invited. Each request runs on its own thread; its answer is not shown.
 */
public class SendEmailWebservices {

    public void sendOneTimeVisitEmail(String action, String email, String trackingNo, String name,
                                      String visitorName, String purpose, String visitDate, String visitTime,
                                      String visitorName1, String visitorName2, String visitorName3,
                                      String visitorName4, String visitorName5, String visitorToken,
                                      String companyName, String groupSize) {
        RequestParams params = visitParams(action, email, trackingNo, name, visitorName, purpose, visitorToken, companyName);
        params.put("sVisitDate", visitDate);
        params.put("sVisitTime", visitTime);
        String[] group = {visitorName1, visitorName2, visitorName3, visitorName4, visitorName5};
        for (int i = 0; i < group.length; i++) params.put("sVisitorName" + (i + 1), group[i]);
        params.put("iGroupSize", groupSize);
        send(params);
    }

    public void sendMultipleVisitEmail(String action, String email, String trackingNo, String name,
                                       String visitorName, String purpose, String visitDate, String visitTime,
                                       String departureDate, String departureTime, String visitorToken,
                                       String companyName) {
        RequestParams params = visitParams(action, email, trackingNo, name, visitorName, purpose, visitorToken, companyName);
        params.put("sVisitDate", visitDate);
        params.put("sVisitTime", visitTime);
        params.put("sDepartureDate", departureDate);
        params.put("sDepartureTime", departureTime);
        send(params);
    }

    /** days are the seven "Y"/"N" flags Sunday to Saturday, times their seven arrival times. */
    public void sendRecurringVisitEmail(String action, String email, String trackingNo, String name,
                                        String visitorName, String purpose,
                                        String sunday, String monday, String tuesday, String wednesday,
                                        String thursday, String friday, String saturday,
                                        String sundayTime, String mondayTime, String tuesdayTime,
                                        String wednesdayTime, String thursdayTime, String fridayTime,
                                        String saturdayTime, String startDate, String endDate,
                                        String visitorToken, String companyName) {
        RequestParams params = visitParams(action, email, trackingNo, name, visitorName, purpose, visitorToken, companyName);
        String[] days = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
        String[] on = {sunday, monday, tuesday, wednesday, thursday, friday, saturday};
        String[] times = {sundayTime, mondayTime, tuesdayTime, wednesdayTime, thursdayTime, fridayTime, saturdayTime};
        for (int i = 0; i < days.length; i++) {
            params.put("s" + days[i], on[i]);
            params.put("s" + days[i] + "Time", times[i]);
        }
        params.put("sStartDate", startDate);
        params.put("sEndDate", endDate);
        send(params);
    }

    private RequestParams visitParams(String action, String email, String trackingNo, String name,
                                      String visitorName, String purpose, String visitorToken, String companyName) {
        RequestParams params = new RequestParams();
        params.put("sAction", action);
        params.put("sRequestType", "POST");
        params.put("sEmail", email);
        params.put("sTrackNo", trackingNo);
        params.put("sName", name);
        params.put("sVisitorName", visitorName);
        params.put("sPurpose", purpose);
        params.put("sVisitorToken", visitorToken);
        params.put("sCompanyName", companyName);
        return params;
    }

    private void send(final RequestParams params) {
        new Thread(() -> new WebService().invokeProjectService(params)).start();
    }
}
