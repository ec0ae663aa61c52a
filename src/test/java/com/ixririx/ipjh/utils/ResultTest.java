package com.ixririx.ipjh.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultTest {

    @Test
    public void successCarriesTheData() throws Exception {
        Result result = new Result();
        result.parseResponse("{\"status\":\"Success\",\"data\":[{\"cardNo\":\"M1\"}]}", "getMembershipInfo");
        assertTrue(result.isSuccess());
        assertEquals("M1", result.getDataObject().getString("cardNo"));
        assertEquals(1, result.getDataArray().length());
    }

    @Test
    public void failureCodeBecomesTheMessage() throws Exception {
        Result result = new Result();
        result.parseResponse("{\"status\":\"Fail\",\"data\":\"INVALID_TOKEN\"}", "getPromotionList");
        assertFalse(result.isSuccess());
        assertEquals("INVALID_TOKEN", result.getMessage());
        assertTrue(result.isInvalidSession());
    }

    @Test
    public void httpStatusGivesItsMessage() {
        Result result = new Result();
        result.setErrorFromStatusCode(404);
        assertEquals("Requested resource not found", result.getMessage());
        result.setErrorFromStatusCode(500);
        assertEquals("Something went wrong at server end", result.getMessage());
        assertFalse(result.isSuccess());
    }

    @Test
    public void requestUrlEncodesEveryParameter() {
        RequestParams params = new RequestParams();
        params.putStringParam("sAction", "getPromotionList");
        params.put("sSearch", "a&b c");
        params.putIntParam("iLimit", 20);
        assertEquals("getPromotionList", params.getAction());
        assertEquals("http://127.0.0.1:8080/webService/membership_webservice.php?sAction=getPromotionList&sSearch=a%26b%20c&iLimit=20",
                params.buildUrl("http://127.0.0.1:8080/webService/membership_webservice.php"));
    }
}
