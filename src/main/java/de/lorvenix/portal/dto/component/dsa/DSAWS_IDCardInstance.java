package de.lorvenix.portal.dto.component.dsa;

import java.io.Serializable;

/**
 * A sportausweis card registered for this app instance, or the server's reason why it could not
 * be registered.
 */
public class DSAWS_IDCardInstance implements Serializable {

    private CardInfo cardInfo;
    private OwnerInfo ownerInfo;
    /**
     * This is the server's reason when the card could not be registered.
     */
    private String registrationError;

    public static class CardInfo implements Serializable {
        public String id;
    }

    public static class OwnerInfo implements Serializable {
        /** yyyy-MM-dd */
        public String birthday;
        /**
         * Kept as text, so leading zeros survive.
         */
        public String postal_code;
    }

    public CardInfo getCardInfo() {
        return cardInfo;
    }

    public OwnerInfo getOwnerInfo() {
        return ownerInfo;
    }

    public String getRegistrationError() {
        return registrationError;
    }
}
