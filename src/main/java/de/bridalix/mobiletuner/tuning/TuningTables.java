/*
 * Holds the instrument list loaded from the database and answers queries by instrument index:
 * frequencies to tune, symbol, raw key list, visibility and display name. load must run before any
 * other method, since each one reads the list.
 */
package de.bridalix.mobiletuner.tuning;

import de.bridalix.mobiletuner.database.Database;
import de.bridalix.mobiletuner.purchase.FeatureUnlocks;
import de.bridalix.mobiletuner.settings.Settings2;
import de.bridalix.mobiletuner.settings.TuningConstants;

import java.util.Arrays;
import java.util.List;

public class TuningTables {
	private static List<Instrument> tunings;

	public static void load() {
		tunings = Database.getInstruments();
	}

	/**
	 * Instrument 0 returns a contiguous slice. keyLow and keyHigh are then 1-based positions in
	 * TuningConstants.frequencies, so the default 37..73 copies indices 36..72, which is 37
	 * entries. Other instruments list MIDI keys, where the same default span is 57..93 and the
	 * full one 21..108 (MIDI = position + 20). A custom instrument with no key in range returns
	 * null.
	 */
	public static float[] getFrequencies(int instrument, boolean addLowerOctave, boolean addHigherOctaves) {
		int keyLow = 37;
		int keyHigh = 73;
		float[] altFrequencies = null;

		if (addLowerOctave) {
			keyLow = 1;
		}

		if (addHigherOctaves) {
			keyHigh = TuningConstants.frequencies.length;

		}
		if (instrument != 0) { // Instrument with custom frequencies
			if (!addLowerOctave) {
				keyLow = 57;
			} else {
				// keyLow was set to 1 above, so this gives 21; in the same way keyHigh becomes the
				// table length plus 20.
				keyLow += 20;
			}

			if (!addHigherOctaves) {
				keyHigh = 93;
			} else {
				keyHigh += 20;
			}
			int freqCount = 0;
			for (int i = 0; i < tunings.get(instrument).pitches.length; i++) {
				short keyIndex = tunings.get(instrument).pitches[i];
				// A 0 key ends the list, so any slots after the first 0 are ignored even if they
				// are nonzero.
				if (keyIndex == 0) {
					break;
				}

				if ((keyIndex >= keyLow) && (keyIndex <= keyHigh)) {
					freqCount++;
				}
			}

			if (freqCount > 0) {
				altFrequencies = new float[freqCount];

				// The inner loop fills every slot in one pass and advances i itself; when it ends,
				// i equals freqCount, so the outer loop stops after a single iteration.
				// Frequencies keep the order of the key list.
				for (int i = 0; i < freqCount; i++) {
					for (int n = 0; n < tunings.get(instrument).pitches.length; n++) {
						int keyIndex = tunings.get(instrument).pitches[n];
						if (keyIndex == 0) {
							break;
						}

						if ((keyIndex >= keyLow) && (keyIndex <= keyHigh)) {
							altFrequencies[i] = TuningConstants.frequencies[keyIndex - 21];
							i++;
						}
					}
				}
			}
		} else { // Standard instrument
			altFrequencies = Arrays.copyOfRange(TuningConstants.frequencies, keyLow - 1, keyHigh);
		}
		return altFrequencies;
	}

	public static String getSymbol(int i) {
		return tunings.get(i).symbol;
	}
	
	/**
	 * Returns the stored array itself, including any trailing 0 entries.
	 */
	public static short[] getKeyIndices(int instrument){
		return tunings.get(instrument).pitches;
		
	}

	/**
	 * Symbol N is always visible, B, S and W each need their own unlock, and any other symbol
	 * hides the instrument.
	 */
	public static boolean isVisible(int i) {
		return (
			tunings.get(i).symbol.equals("N") ||  
			(tunings.get(i).symbol.equals("B") && FeatureUnlocks.isBrassInstrumentsUnlocked()) ||  
			(tunings.get(i).symbol.equals("S") && FeatureUnlocks.isStringInstrumentsUnlocked()) ||  
			(tunings.get(i).symbol.equals("W") && FeatureUnlocks.isWoodwindInstrumentsUnlocked())
		);
	}

	/**
	 * Styles 1 and 2 share the localized name, and unknown styles fall back to the default. A
	 * non-blank name gets a ': ' prefix, so 'Violin' becomes ': Violin'; a blank name is returned
	 * unchanged.
	 */
	public static String getLocalizedName(int i) {
		String name;
		switch (Settings2.notationStyle) {
		case 0:
			name = tunings.get(i).nameDefault;
			break;
		case 1:
			name = tunings.get(i).nameLocalized;
			break;
		case 2:
			name = tunings.get(i).nameLocalized;
			break;
		case 3:
			name = tunings.get(i).nameAlt;
			break;
		case 4:
			name = tunings.get(i).nameShort;
			break;
		default:
			name = tunings.get(i).nameDefault;
			break;
		}
		
		if (!name.trim().equalsIgnoreCase(""))
		{
				name=": " + name;
		}
		return name;
	}

}
