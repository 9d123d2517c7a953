package de.bridalix.mobiletuner.spectrum;

import de.bridalix.mobiletuner.tuning.NoteInfo;

/**
 * Plain mutable holder; every field starts at zero with a new NoteInfo.
 */
public class PitchState2
{
	public float amplitude = 0;
	public float frequency = 0;
	public int count = 0;
	public NoteInfo buffer = new NoteInfo();
	public int index = 0;
	public float level = 0;
}
