/*
 * Serializable settings for the image upload screen, exposed through getters only, so values
 * arrive by deserialization or reflection. Scale and compression are boxed Integers, so an omitted
 * value reads as null rather than 0, and callers can tell it apart from an explicit value. Every
 * String and the recipients list are likewise null when omitted, while geoTracking falls back to
 * false.
 */
package de.lorvenix.portal.dto.component;

import java.io.Serializable;
import java.util.List;

/**
 * The image upload form: its labels, colours and help page, how images are scaled and compressed,
 * whether a position may be sent, and the recipients to choose from.
 */
public class ResourceUploadComponent implements Serializable {

    private String id;
    private String componentRef;
    /**
     * Names offered in the recipient chooser, whose prompt is recipientChooserText. The list is
     * null when none are given.
     */
    private List<String> recipients;
    private String recipientChooserText;
    private String htmlHelpUrl;
    private String backgroundColor;
    private String backgroundImageUrl;
    private String chooseCameraLabel;
    private String chooseLibraryLabel;
    private String uploadLabel;
    private String titleLabel;
    private String contactLabel;
    private String confirmtext;
    /**
     * Nothing here checks ranges, so null, zero or negative scale and compression values reach the
     * caller unchanged.
     */
    private Integer imageScaleHeight;
    private Integer imageScaleWidth;
    private Integer imageCompression;
    /**
     * A primitive, so a missing value means a position is not sent.
     */
    private boolean geoTracking;

    public String getId() {
        return id;
    }

    public String getComponentRef() {
        return componentRef;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public String getRecipientChooserText() {
        return recipientChooserText;
    }

    public String getHtmlHelpUrl() {
        return htmlHelpUrl;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public String getChooseCameraLabel() {
        return chooseCameraLabel;
    }

    public String getChooseLibraryLabel() {
        return chooseLibraryLabel;
    }

    public String getUploadLabel() {
        return uploadLabel;
    }

    public String getTitleLabel() {
        return titleLabel;
    }

    public String getContactLabel() {
        return contactLabel;
    }

    public String getConfirmtext() {
        return confirmtext;
    }

    public Integer getImageScaleHeight() {
        return imageScaleHeight;
    }

    public Integer getImageScaleWidth() {
        return imageScaleWidth;
    }

    public Integer getImageCompression() {
        return imageCompression;
    }

    public boolean isGeoTracking() {
        return geoTracking;
    }
}
