package de.lorvenix.gba.utils;

/**
 * Shows the progress dialog, or hides it when it is shown.
 */
public class ShowIntermediateProgressEvent {
}
