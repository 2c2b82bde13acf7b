/*
 * Holds a named colour profile: a display name and a colour string, both fixed at construction and
 * read back through getters.
 */
package com.quavidex.btsmartlight.base;

public class ProfileInfo {
    private String name;
    private String rgb;   // RRGGBB hex

    public ProfileInfo(String name, String rgb) {
        this.name = name;
        this.rgb = rgb;
    }

    public String getName() {
        return name;
    }

    public String getRgb() {
        return rgb;
    }
}
