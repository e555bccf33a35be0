/*
 * Serializable colour settings with only private fields and getters, so values are set from
 * outside the class, by deserialization or reflection. Every colour a source omits stays at its
 * Java default.
 */
package de.lorvenix.portal.dto;

import java.io.Serializable;

/**
 * The app's base colour and the Android colours ("#RRGGBB") of header and menu; a blank one falls
 * back to the base colour or white.
 */
public class AppColor implements Serializable {

    /**
     * r, g and b are the base colour's channels, and each reads 0 when absent.
     */
    private int r;
    private int g;
    private int b;
    /**
     * The aos_ strings are the Android colours for header and menu parts, each null when the
     * source omits it.
     */
    private String aos_headerBgColor;
    private String aos_headerTextColor;
    private String aos_menuIconColor;
    private String aos_menuTextColor;
    private String aos_menuHeaderBgColor;
    private String aos_menuHeaderTextColor;
    private String aos_menuBgColor;

    public int getR() {
        return r;
    }

    public int getG() {
        return g;
    }

    public int getB() {
        return b;
    }

    public String getAos_headerBgColor() {
        return aos_headerBgColor;
    }

    public String getAos_headerTextColor() {
        return aos_headerTextColor;
    }

    public String getAos_menuIconColor() {
        return aos_menuIconColor;
    }

    public String getAos_menuTextColor() {
        return aos_menuTextColor;
    }

    public String getAos_menuHeaderBgColor() {
        return aos_menuHeaderBgColor;
    }

    public String getAos_menuHeaderTextColor() {
        return aos_menuHeaderTextColor;
    }

    public String getAos_menuBgColor() {
        return aos_menuBgColor;
    }
}
