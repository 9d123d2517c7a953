/*
 * Pairs a note's details with an offset value for that note.
 */
package de.bridalix.mobiletuner.tuning;

public class NotePitch {
    public float offsetCents;
    public NoteInfo note;
}
