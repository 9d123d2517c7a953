/*
 * Turns the detected frequency in a PitchState into a note, a target frequency and a signed
 * deviation. The note is the detected frequency's MIDI note. Its table frequency is shifted by the
 * temperament's cents for its pitch class and by AppUtils.referenceOffset, which PitchState's
 * constructor computes. With no signal, or outside A0..C8, the state is cleared instead.
 */
package de.bridalix.mobiletuner.spectrum;

import de.bridalix.mobiletuner.settings.AppUtils;
import de.bridalix.mobiletuner.settings.Settings2;
import de.bridalix.mobiletuner.settings.TuningConstants;
import de.bridalix.mobiletuner.tuning.NoteInfo;
import de.bridalix.mobiletuner.tuning.TemperamentTable;

public class NoteUpdater {

    public static void updateNoteInfo(PitchState pitchState) {

        if (pitchState.detectedFrequency == 0) { //If we don't have a signal, force a blank screen.
            clearNoteInfo(pitchState);
        } else {
            pitchState.noteIndex = AppUtils.toMidiNote(pitchState.detectedFrequency);
            if ((pitchState.noteIndex >= 21) && (pitchState.noteIndex <= 108)) { //Only detect notes between A0 and C8.
                float sensitivity = 5; //With this we allow 5 cent deviations
                float detuning = 0f; //in Cents

                if (Settings2.temperament != 0) {
                    // noteIndex % 12 is the pitch class, 0 for C (MIDI 60) and 9 for A (MIDI 69).
                    // Settings2.temperament 0 means no temperament.
                    detuning = TemperamentTable.getCents(Settings2.temperament, pitchState.noteIndex % 12);
                }

                // TuningConstants.frequencies starts at MIDI 21, hence the offset; MIDI 69, for
                // example, reads index 48.
                pitchState.targetFrequency = (float) AppUtils.shiftFrequency(TuningConstants.frequencies[pitchState.noteIndex - 21], detuning + AppUtils.referenceOffset);

                pitchState.deviationCents = (float) (AppUtils.toPitch(pitchState.detectedFrequency) - AppUtils.toPitch(pitchState.targetFrequency));


                // Bands are multiples of sensitivity: under 5 gives 0, under 15 gives 1, under 25,
                // 35 and 45 give 2 to 4, and 45 or more gives 5.
                if (Math.abs(pitchState.deviationCents) < sensitivity) {
                    //Exact
                    pitchState.deviationLevel = 0;
                } else if (Math.abs(pitchState.deviationCents) < sensitivity * 3) {
                    //Slightly out of tune
                    pitchState.deviationLevel = 1;
                } else if (Math.abs(pitchState.deviationCents) < sensitivity * 5) {
                    pitchState.deviationLevel = 2;
                } else if (Math.abs(pitchState.deviationCents) < sensitivity * 7) {
                    pitchState.deviationLevel = 3;
                } else if (Math.abs(pitchState.deviationCents) < sensitivity * 9) {
                    pitchState.deviationLevel = 4;
                } else {
                    //Far out of tune
                    pitchState.deviationLevel = 5;
                }
                // The sign follows the deviation, so a note 12 cents flat gets band 1 and then -1,
                // while an exact note stays 0.
                pitchState.deviationLevel = (int) (pitchState.deviationLevel * Math.signum(pitchState.deviationCents));

                // The transposition setting is passed negated; noteIndex itself stays
                // untransposed.
                pitchState.noteInfo = AppUtils.noteInfoFor(pitchState.noteIndex, Settings2.transposition * -1);

                pitchState.noteName = pitchState.noteInfo.letter + pitchState.noteInfo.accidental + pitchState.noteInfo.octave;

            } else { //Invalid note.
                clearNoteInfo(pitchState);
            }
        }

    }


    /**
     * Blanks every display field and sets deviationLevel to -99, outside the -5..5 range a
     * detected note yields. detectedFrequency is zeroed too, so an out-of-range reading afterwards
     * looks the same as no signal.
     */
    private static void clearNoteInfo(PitchState pitchState) {
        pitchState.noteName = "";
        pitchState.deviationLevel = -99;
        pitchState.noteIndex = 0;
        pitchState.detectedFrequency = 0;
        pitchState.targetFrequency = 0;
        pitchState.deviationCents = 0;
        pitchState.noteInfo = new NoteInfo();
        pitchState.noteInfo.fullName = "";
        pitchState.noteInfo.shortName = "";
        pitchState.noteInfo.letter = "";
        pitchState.noteInfo.accidental = "";
        pitchState.noteInfo.octave = "";
        pitchState.noteInfo.suffix = "";
        pitchState.noteInfo.key = 0;

    }

}
