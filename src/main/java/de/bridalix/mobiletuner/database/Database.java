/*
 * Static access point to a bundled SQLite database kept through a single static DatabaseHelper.
 * initialize() must run before any other method, because it is the only place the helper is
 * assigned. It creates the database and then opens it, and if either step fails it shows a toast
 * and carries on instead of throwing. getTemperaments() and getInstruments() each run a raw
 * SELECT, copy every row into a new model object by column position, and return the objects as a
 * list in query order.
 */
package de.bridalix.mobiletuner.database;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import de.bridalix.mobiletuner.R;
import de.bridalix.mobiletuner.tuning.Instrument;
import de.bridalix.mobiletuner.tuning.Temperament;
import de.bridalix.mobiletuner.settings.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Database {
    /**
     * Stays null until initialize() runs, so calling getTemperaments() or getInstruments() before
     * that throws NullPointerException. close() catches that and shows its toast.
     */
    private static DatabaseHelper helper;

    public static void initialize() {
        // The helper is built from the app-wide context in AppUtils, which must already be set
        // before this call.
        helper = DatabaseHelper.getInstance(AppUtils.context);
        try {
            // The create step runs before the open step. An IOException here is only reported, and
            // the open attempt below still runs.
            helper.createDatabase();
        } catch (IOException e) {
            Toast.makeText(AppUtils.context, AppUtils.context.getResources().getString(R.string.error_creating_database), Toast.LENGTH_LONG).show();
        }
        try {
            // android.database.SQLException is unchecked. Catching it keeps startup going, but the
            // helper may then hold no open database.
            helper.openDatabase();
        } catch (SQLException e) {
            Toast.makeText(AppUtils.context, AppUtils.context.getResources().getString(R.string.error_opening_database), Toast.LENGTH_LONG).show();
        }
    }

    public static void close() {
        try {
            // Every exception from closing, including one from a null helper, is turned into a
            // toast and not rethrown.
            helper.close();
        } catch (Exception e) {
            Toast.makeText(AppUtils.context, AppUtils.context.getResources().getString(R.string.error_closing_database), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only rows with lfdnr above -1 are returned, sorted by lfdnr. The columns are read by index,
     * so the table's column order must be: index, code, count, label, then twelve cents values.
     */
    public static List<Temperament> getTemperaments() {
        String selectQuery = "SELECT  * FROM temperaments WHERE lfdnr > -1 ORDER BY lfdnr";
        SQLiteDatabase db = helper.getDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        List<Temperament> temperaments = new ArrayList<>();
        // moveToFirst() returns false when there are no rows, and then the method returns an empty
        // list.
        if (cursor.moveToFirst()) {
            do {
                Temperament temperament = new Temperament();
                temperament.index = cursor.getInt(0);
                temperament.code = cursor.getString(1);
                temperament.count = cursor.getInt(2);
                temperament.label = cursor.getString(3);
                // Column 4 + i goes into centsPerStep[i] for i from 0 to 11, so centsPerStep must
                // already hold at least 12 slots.
                temperament.centsPerStep[0] = cursor.getFloat(4);
                temperament.centsPerStep[1] = cursor.getFloat(5);
                temperament.centsPerStep[2] = cursor.getFloat(6);
                temperament.centsPerStep[3] = cursor.getFloat(7);
                temperament.centsPerStep[4] = cursor.getFloat(8);
                temperament.centsPerStep[5] = cursor.getFloat(9);
                temperament.centsPerStep[6] = cursor.getFloat(10);
                temperament.centsPerStep[7] = cursor.getFloat(11);
                temperament.centsPerStep[8] = cursor.getFloat(12);
                temperament.centsPerStep[9] = cursor.getFloat(13);
                temperament.centsPerStep[10] = cursor.getFloat(14);
                temperament.centsPerStep[11] = cursor.getFloat(15);

                temperaments.add(temperament);
            } while (cursor.moveToNext());
        }
        // The cursor is released only after the loop has read every row.
        cursor.close();
        return temperaments;
    }

    /**
     * Every row is returned in _id order. Columns 0 to 10 hold the scalar fields and columns 11 to
     * 35 hold the pitch values.
     */
    public static List<Instrument> getInstruments() {
        String selectQuery = "SELECT  * FROM instruments order by _id";
        SQLiteDatabase db = helper.getDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        List<Instrument> instruments = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                Instrument instrument = new Instrument();
                instrument.id = cursor.getInt(0);
                instrument.nameDefault = cursor.getString(1);
                instrument.nameShort = cursor.getString(2);
                instrument.type = cursor.getInt(3);
                instrument.tuning = cursor.getString(4);
                instrument.notes = cursor.getString(5);
                instrument.nameLocalized = cursor.getString(6);
                instrument.symbol = cursor.getString(7);
                instrument.group = cursor.getString(8);
                instrument.range = cursor.getString(9);
                instrument.nameAlt = cursor.getString(10);
                // Column 11 + i goes into pitches[i] for i from 0 to 24, so the Instrument's
                // pitches array must have 25 slots.
                instrument.pitches[0] = cursor.getShort(11);
                instrument.pitches[1] = cursor.getShort(12);
                instrument.pitches[2] = cursor.getShort(13);
                instrument.pitches[3] = cursor.getShort(14);
                instrument.pitches[4] = cursor.getShort(15);
                instrument.pitches[5] = cursor.getShort(16);
                instrument.pitches[6] = cursor.getShort(17);
                instrument.pitches[7] = cursor.getShort(18);
                instrument.pitches[8] = cursor.getShort(19);
                instrument.pitches[9] = cursor.getShort(20);
                instrument.pitches[10] = cursor.getShort(21);
                instrument.pitches[11] = cursor.getShort(22);
                instrument.pitches[12] = cursor.getShort(23);
                instrument.pitches[13] = cursor.getShort(24);
                instrument.pitches[14] = cursor.getShort(25);
                instrument.pitches[15] = cursor.getShort(26);
                instrument.pitches[16] = cursor.getShort(27);
                instrument.pitches[17] = cursor.getShort(28);
                instrument.pitches[18] = cursor.getShort(29);
                instrument.pitches[19] = cursor.getShort(30);
                instrument.pitches[20] = cursor.getShort(31);
                instrument.pitches[21] = cursor.getShort(32);
                instrument.pitches[22] = cursor.getShort(33);
                instrument.pitches[23] = cursor.getShort(34);
                instrument.pitches[24] = cursor.getShort(35);
                instruments.add(instrument);
            } while (cursor.moveToNext());
        }
        // As in getTemperaments(), an empty table gives an empty list and not null.
        cursor.close();
        return instruments;
    }

}
