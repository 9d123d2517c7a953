/*
 * Plain mutable holder for one pitch result; every numeric field starts at zero and note starts as
 * a fresh NoteInfo.
 */
package de.bridalix.mobiletuner.spectrum;

import de.bridalix.mobiletuner.tuning.NoteInfo;

public class PitchState2
{
	public float targetFrequency = 0;
	public float frequency = 0;
	public int noteIndex = 0;
	public NoteInfo note = new NoteInfo();
	public int deviationStep = 0;
	public float deviationCents = 0;
}
