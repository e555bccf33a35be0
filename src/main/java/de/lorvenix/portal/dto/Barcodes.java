package de.lorvenix.portal.dto;

import java.io.Serializable;

/**
 * The app's barcodes lookup component (ref "barcodes"), force-loaded on every restart; no screen
 * of this app reads its content yet.
 */
public class Barcodes implements Serializable {
}
