package de.lorvenix.portal.dto.component;

/**
 * The kinds of component the server knows; each shown kind has its screen in MainActivityBase.
 */
public enum ComponentType {
    /**
     * Gson parses these by constant name, so renaming a constant stops matching the server's
     * values.
     */
    TextImage, List, Gallery, Map, Recommendation, Coupons, Help, Booklet, ResourceUpload, PushHistory,
    BonusCampaign, ImageNavigation, InteractiveList, Chat, ItemTracker, TwoShotImageProvider, DSAWS_IDCard,
    Profile, FileShare, Wikitude_AR, WIFIConnect, Workbook, Custom
}
