/*
 * Lists two working modes; fromString resolves a name by passing this enum's class and the name to
 * EnumRegistry.enumValueOf.
 */
package com.renvilix.app2app.sdk.enums;

import com.renvilix.app2app.sdk.EnumRegistry;

public enum App2AppWorkingMode {
    STANDARD, AUTOMATIC_BACKGROUND;
    public static App2AppWorkingMode fromString(String name) {
        return EnumRegistry.enumValueOf(App2AppWorkingMode.class, name);
    }
}
