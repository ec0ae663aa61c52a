package com.ixririx.ipjh.utils;

/**
 * One permission of the user's system role, keyed "title_module" (see
 * AccountSettingManager.loadSystemRoles): whether the user may view it and edit it.
 */
public class SystemRoleManager {
    private final String tag;
    private final boolean visible;
    private final boolean editable;

    public SystemRoleManager(String tag, boolean visible, boolean editable) {
        this.tag = tag;
        this.visible = visible;
        this.editable = editable;
    }

    /** The role may see (and use) this part of the app. */
    public boolean isAllowed() {
        return visible;
    }

    public boolean isEditAllowed() {
        return editable;
    }
}
