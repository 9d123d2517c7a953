package de.bridalix.mobiletuner.settings;

/**
 * The type of a piano key's labels in KeyInfo.
 */
public class KeyLabel {
}
