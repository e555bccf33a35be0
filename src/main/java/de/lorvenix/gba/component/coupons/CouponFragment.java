package de.lorvenix.gba.component.coupons;

import de.lorvenix.gba.GbaFragment;

/**
 * Screen of its component type; what it shows is not part of this app yet.
 */
public class CouponFragment extends GbaFragment {
}
