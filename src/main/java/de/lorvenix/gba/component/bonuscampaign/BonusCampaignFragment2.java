package de.lorvenix.gba.component.bonuscampaign;

import de.lorvenix.gba.GbaFragment;

/**
 * Screen of its component type; what it shows is not part of this app yet.
 */
public class BonusCampaignFragment2 extends GbaFragment {
}
