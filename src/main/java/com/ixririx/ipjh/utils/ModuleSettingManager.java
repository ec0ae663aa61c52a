package com.ixririx.ipjh.utils;

/**
 * Whether one module of the estate (its tag as the server sends it) is switched on.
 */
public class ModuleSettingManager {
    private final String tag;
    private final boolean enabled;

    public ModuleSettingManager(String tag, boolean enabled) {
        this.tag = tag;
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
