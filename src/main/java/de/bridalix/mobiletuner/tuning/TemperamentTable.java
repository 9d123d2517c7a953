/*
 * Holds the temperaments loaded from the database; getCents reads one pitch class's offset by list
 * position, so load must run first.
 */
package de.bridalix.mobiletuner.tuning;

import de.bridalix.mobiletuner.database.Database;

import java.util.List;

public class TemperamentTable {
	private static List<Temperament> temperaments;

	public static float getCents(int temperament,int note) {
		return temperaments.get(temperament).centsPerStep[note];
	}

	public static void load() {
			temperaments=Database.getTemperaments();
	}
}
