package com.ixririx.ipjh.fcm;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixririx.ipjh.BottomMenu.CommitteeHomeActivityBM;
import com.ixririx.ipjh.BottomMenu.ResidenceHomeActivityBM;
import com.ixririx.ipjh.BottomMenu.SecurityHomeActivityBM;
import com.ixririx.ipjh.activity.NotificationDialogActivity;
import com.ixririx.ipjh.utils.SessionManager;

import java.util.Map;

/**
 * Receives the server's push messages: tells the open home screen (the DISPLAY_MESSAGE broadcast)
 * and shows a system notification that, tapped, opens the message's screen. A panic alert opens
 * the home of the user's type on the panic's details; an announcement opens the home on the announcement;
 * every other kind opens NotificationDialogActivity, which shows its screen or the message.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String title = data.get("title");
        String body = data.get("body");
        String type = data.get("type");
        String typeId = data.get("typeid");
        String notificationId = data.containsKey("notificationid") ? data.get("notificationid") : "0";

        Bundle extras = new Bundle();
        extras.putString("title", title);
        extras.putString("body", body);
        extras.putString("type", type);
        extras.putString("typeid", typeId);
        extras.putString("profileids", data.get("profileids"));
        extras.putString("notificationid", notificationId);
        sendBroadcast(new Intent("com.ixririx.ipjh.DISPLAY_MESSAGE").setPackage(getPackageName())
                .putExtras(extras).putExtra("content", body));

        Intent open;
        if ("PANIC".equalsIgnoreCase(type) || "PANIC_SIRENKIT".equalsIgnoreCase(type)) {
            open = new Intent(this, homeOf(new SessionManager(this).getUserDetails().get("usertype")));
            open.putExtra("caller", "NotificationDialogActivity");
            open.putExtra("panicid", typeId);
        } else if ("ANNOUNCEMENT".equalsIgnoreCase(type)) {
            open = new Intent(this, homeOf(new SessionManager(this).getUserDetails().get("usertype")));
            open.putExtra("caller", "MyFirebaseMessagingService");
            open.putExtra("from", "ANNOUNCEMENT");
        } else {
            open = new Intent(this, NotificationDialogActivity.class);
            open.putExtra("caller", "MyFirebaseMessagingService");
            open.putExtra("from", "NOTIFICATION");
        }
        open.putExtras(extras);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        new NotificationUtils(getApplicationContext()).showNotification(title, body, "", open,
                data.get("image"), type == null ? "" : type, notificationId, true, notificationId);
    }

    private static Class<?> homeOf(String userType) {
        if ("RESIDENT".equalsIgnoreCase(userType) || "RESIDENTOWNER".equalsIgnoreCase(userType)) {
            return ResidenceHomeActivityBM.class;
        }
        if ("SECGUARD".equalsIgnoreCase(userType) || "SECGUARDHS".equalsIgnoreCase(userType)) {
            return SecurityHomeActivityBM.class;
        }
        return CommitteeHomeActivityBM.class;
    }
}
