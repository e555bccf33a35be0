package de.lorvenix.gba.utils;

/**
 * The app's string checks, as commons-lang3 has them.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
