package com.ixririx.ipjh.entity;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The push-message state the home screens read, kept in the "NotificationSettings" preferences:
 * a pending panic or siren-kit alert, a pending module-setting / system-role change and its
 * dialog (triggered, or held back while a panic shows), the pending dialog type and badge count
 * per "<prefix>_<userType>", and the notifications still shown.
 */
public class NotificationSettings {
    static final String PREFS = "NotificationSettings";
    static final String PANIC = "panic_or_sirenkit";
    static final String MODULE = "module_or_system";
    static final String ON_HOLD = "dialog_on_hold";
    static final String TRIGGERED = "dialog_triggered";
    static final String PENDING_UPDATE = "pending_update";

    private final SharedPreferences prefs;

    public NotificationSettings(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isPanicOrSirenkit() {
        return prefs.getBoolean(PANIC, false);
    }

    public boolean isModuleOrSystem() {
        return prefs.getBoolean(MODULE, false);
    }

    public boolean isDialogOnHold() {
        return prefs.getBoolean(ON_HOLD, false);
    }

    public boolean isDialogTriggered() {
        return prefs.getBoolean(TRIGGERED, false);
    }

    public boolean hasPendingUpdate() {
        return prefs.getBoolean(PENDING_UPDATE, false);
    }

    public void clearPendingUpdate() {
        prefs.edit().putBoolean(PENDING_UPDATE, false).apply();
    }

    public void clearDialogTriggered() {
        prefs.edit().putBoolean(TRIGGERED, false).apply();
    }

    /** The settings change has been dealt with: no dialog is pending or held. */
    public void closeModule() {
        prefs.edit().putBoolean(MODULE, false).putBoolean(TRIGGERED, false).putBoolean(ON_HOLD, false).apply();
    }

    /** The panic (type PANIC or SIRENKIT) was acknowledged or opened; a held dialog may now show. */
    public void closePanic(String type, String panicId) {
        prefs.edit().putBoolean(PANIC, false).putBoolean(ON_HOLD, false).remove(type + "_" + panicId).apply();
    }

    /** The type of settings dialog pending for the user type, e.g. "MODULE_SETTING", or "". */
    public String findPendingDialogType(String prefix, String userType) {
        return prefs.getString(prefix + "_" + userType, "");
    }

    public int getBadgeCount(String prefix, String userType) {
        return prefs.getInt(prefix + "_badge_" + userType, 0);
    }

    /** The home screen that is showing, for the push service to address. */
    public void saveActivityName(String name) {
        prefs.edit().putString("activity_name", name).apply();
    }

    /** The notification has been opened, so it is no longer shown as new. */
    public void turnOffShowingNotification(String notificationId) {
        prefs.edit().remove("showing_" + notificationId).apply();
    }
}
