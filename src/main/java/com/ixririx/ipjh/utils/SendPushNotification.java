package com.ixririx.ipjh.utils;

/**
 * Held by the screens that notify a resident after a visitor or booking change; the server sends
 * the push itself when it handles the request, so nothing is sent from the device.
 */
public class SendPushNotification {
}
