package com.ixririx.ipjh.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingManagerTest {

    private static final String ROLES = "[{\"ACCESS\":[{\"title\":\"VISITOR\",\"module\":\"MANAGE_VISITOR\",\"allowView\":\"1\",\"allowEdit\":\"0\"},"
            + "{\"title\":\"NEIGHBOUR\",\"module\":\"MANAGE_EVENT\",\"allowView\":\"true\",\"allowEdit\":\"1\"}]}]";
    private static final String MODULES = "[{\"module\":\"PANIC_BUTTON\",\"enable\":\"Y\"},{\"module\":\"FACILITIES\",\"enable\":\"y\"}]";

    @Test
    public void savedRolesAndModulesFillTheSharedMaps() {
        AccountSettingManager settings = new AccountSettingManager(RuntimeEnvironment.getApplication());
        settings.saveAccountSettings("Y", "N", "N", "N", "N", "", "N", "N", "N", "N", "N", "N", "", "N", "", "", "",
                ROLES, "", MODULES, "", "N");

        settings.loadSystemRoles(RuntimeEnvironment.getApplication());
        settings.loadModuleSettings(RuntimeEnvironment.getApplication());
        settings.loadMenuAvailability();

        assertTrue(CommonUtilities.systemRoleManagers.get("VISITOR_MANAGE_VISITOR").isAllowed());
        assertFalse(CommonUtilities.systemRoleManagers.get("VISITOR_MANAGE_VISITOR").isEditAllowed());
        assertFalse(CommonUtilities.systemRoleManagers.get("NEIGHBOUR_MANAGE_EVENT").isAllowed());
        assertTrue(CommonUtilities.moduleSettingManagers.get("PANIC_BUTTON").isEnabled());
        assertFalse(CommonUtilities.moduleSettingManagers.get("FACILITIES").isEnabled());
        assertTrue(CommonUtilities.menuAvailabilityManagers.get("facility_availability").isAvailable());
        assertFalse(CommonUtilities.menuAvailabilityManagers.get("smartlock_availability").isAvailable());
    }
}
