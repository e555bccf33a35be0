package de.lorvenix.gba.event;

/**
 * An image upload finished.
 */
public class UploadImageResult {
}
