package de.lorvenix.gba.event;

/**
 * The app came back to the front after a restart or a finished flow.
 */
public class ResumeEvent {
}
