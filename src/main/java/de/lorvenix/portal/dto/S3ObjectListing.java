package de.lorvenix.portal.dto;

import java.io.Serializable;

/**
 * The app's file listing lookup component (ref "s3Listing"), force-loaded on every restart; no
 * screen of this app reads its content yet.
 */
public class S3ObjectListing implements Serializable {
}
