package com.valvirex.iidcontrolbase.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.EcuNetwork;
import com.valvirex.iidcontrolbase.data.PermaValueData;
import com.valvirex.iidcontrolbase.data.RoutineData;
import com.valvirex.iidcontrolbase.data.StateData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The ECU/CCF database that the loading chain downloads (command getDBFile) and saves as
 * XML/&lt;version&gt;.data. One database is open at a time, read only. Its tables:
 * <pre>
 * build_info(build INTEGER)                          one row: the build of this database
 * assemblies(id INTEGER PRIMARY KEY, ecu_code TEXT, network INTEGER, assembly TEXT,
 *            base_variant INTEGER, ecu_variant INTEGER)
 * dids(assembly_id INTEGER, did TEXT, value TEXT, hardware INTEGER)
 *            the DID values ("F191", ...) that identify an assembly; hardware 1 for the
 *            hardware part numbers, which are read first
 * ecu_values(id INTEGER PRIMARY KEY, kind INTEGER, base_variant INTEGER, ecu_variant INTEGER,
 *            name TEXT, perma TEXT, base INTEGER, vmin INTEGER, vmax INTEGER, div INTEGER,
 *            mult INTEGER, unit TEXT, flags INTEGER, offset INTEGER, maxd INTEGER, nblv INTEGER)
 *            kind 0 = live value of a variant, 2 = value of the full CCF list (any variant)
 * value_states(value_id INTEGER, name TEXT, minv INTEGER, maxv INTEGER)
 * routines(base_variant INTEGER, ecu_variant INTEGER, routine_id INTEGER, title TEXT)
 * security_keys(base_variant INTEGER, ecu_variant INTEGER, name TEXT, key INTEGER)
 * </pre>
 */
public class SQLDataModel {

    private static SQLiteDatabase database;
    private static int loadMode;

    public static synchronized void closeDatabase() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * Opens the database of that version and returns its build, or 0 when there is no usable
     * local database.
     */
    public static synchronized int getBuildForVersion(Context ctx, int version) {
        closeDatabase();
        File file = new File(ctx.getDir("XML", Context.MODE_PRIVATE), String.format(Locale.CANADA, "%d.data", version));
        if (!file.exists()) {
            return 0;
        }
        try {
            database = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            return getBuild(ctx);
        } catch (SQLiteException e) {
            closeDatabase();
            return 0;
        }
    }

    public static synchronized int getBuild(Context ctx) {
        if (database == null) {
            return 0;
        }
        Cursor cursor = database.rawQuery("SELECT build FROM build_info", null);
        int build = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return build;
    }

    public static synchronized void setLoadMode(int mode) {
        loadMode = mode;
    }

    /**
     * The full CCF list as one ECU, or null when no database is open.
     */
    public static synchronized EcuData loadCCFData(Context ctx) {
        if (database == null) {
            return null;
        }
        EcuData ecu = new EcuData("Complete CCF (Untested)", -1, CarDataModel.getSharedInstance());
        ecu.setFitted(true);
        ecu.setEcuNetwork(EcuNetwork.UNKNOWN);
        ecu.getConfigs().addAll(readValues(ecu, "kind = 2", new String[0]));
        return ecu;
    }

    /**
     * True when the ECU's assembly number is a known assembly of its code and network; the ECU
     * then gets that assembly's variant ids.
     */
    public static synchronized boolean validateAssemblyForEcu(Context ctx, EcuData ecu) {
        if (database == null || ecu.getAssemblyNumber() == null) {
            return false;
        }
        Cursor cursor = database.rawQuery("SELECT base_variant, ecu_variant FROM assemblies WHERE ecu_code = ? AND network = ? AND assembly = ?",
                new String[]{ecu.getEcuCode(), String.valueOf(ecu.getEcuNetwork().getVal()), ecu.getAssemblyNumber()});
        boolean found = cursor.moveToFirst();
        if (found) {
            ecu.setBaseVariantId(cursor.getInt(0));
            ecu.setEcuVariantId(cursor.getInt(1));
        }
        cursor.close();
        return found;
    }

    /**
     * Adds the live values and routines of the ECU's validated variant.
     */
    public static synchronized void getDataForEcu(Context ctx, EcuData ecu) {
        if (database == null) {
            return;
        }
        String[] variant = {String.valueOf(ecu.getBaseVariantId()), String.valueOf(ecu.getEcuVariantId())};
        ecu.getLiveValues().addAll(readValues(ecu, "kind = 0 AND base_variant = ? AND ecu_variant = ?", variant));

        Cursor cursor = database.rawQuery("SELECT routine_id, title FROM routines WHERE base_variant = ? AND ecu_variant = ? ORDER BY routine_id", variant);
        while (cursor.moveToNext()) {
            RoutineData routine = new RoutineData();
            routine.setRoutineID(cursor.getInt(0));
            routine.setTitle(cursor.getString(1));
            ecu.getRoutines().add(routine);
        }
        cursor.close();
    }

    /**
     * The hardware DIDs of the ECU's assemblies, to be read before validateHardware; empty when
     * none are known.
     */
    public static synchronized ArrayList<String> getHardwareDIDS(Context ctx, EcuData ecu) {
        ArrayList<String> dids = new ArrayList<String>();
        if (database == null) {
            return dids;
        }
        Cursor cursor = database.rawQuery("SELECT DISTINCT d.did FROM dids d JOIN assemblies a ON a.id = d.assembly_id WHERE a.ecu_code = ? AND a.network = ? AND d.hardware = 1 ORDER BY d.did",
                new String[]{ecu.getEcuCode(), String.valueOf(ecu.getEcuNetwork().getVal())});
        while (cursor.moveToNext()) {
            dids.add(cursor.getString(0));
        }
        cursor.close();
        return dids;
    }

    /**
     * With the hardware DIDs read, the other DIDs of the assemblies whose hardware matches, which
     * are still to be read; null when no assembly matches (or none has other DIDs to read).
     */
    public static synchronized ArrayList<String> validateHardware(Context ctx, EcuData ecu) {
        ArrayList<String> others = new ArrayList<String>();
        for (ArrayList<String[]> dids : assembliesOf(ecu).values()) {
            boolean matches = true;
            for (String[] did : dids) {
                if (did[2].equals("1") && !did[1].equals(ecu.getDidNumbers().get(did[0]))) {
                    matches = false;
                }
            }
            for (String[] did : dids) {
                if (matches && did[2].equals("0") && !ecu.getDidNumbers().containsKey(did[0]) && !others.contains(did[0])) {
                    others.add(did[0]);
                }
            }
        }
        return others.isEmpty() ? null : others;
    }

    /**
     * True when every DID of one of the ECU's assemblies has the value read in didNumbers; the ECU
     * then takes that assembly number, to be validated by validateAssemblyForEcu.
     */
    public static synchronized boolean validateDIDs(Context ctx, EcuData ecu) {
        HashMap<String, ArrayList<String[]>> assemblies = assembliesOf(ecu);
        for (String assembly : assemblies.keySet()) {
            boolean matches = true;
            for (String[] did : assemblies.get(assembly)) {
                if (!did[1].equals(ecu.getDidNumbers().get(did[0]))) {
                    matches = false;
                }
            }
            if (matches) {
                ecu.setAssemblyNumber(assembly);
                return true;
            }
        }
        return false;
    }

    public static synchronized void getSecurityKeys(Context ctx, EcuData ecu) {
        HashMap<String, Integer> keys = new HashMap<String, Integer>();
        if (database != null) {
            Cursor cursor = database.rawQuery("SELECT name, key FROM security_keys WHERE base_variant = ? AND ecu_variant = ?",
                    new String[]{String.valueOf(ecu.getBaseVariantId()), String.valueOf(ecu.getEcuVariantId())});
            while (cursor.moveToNext()) {
                keys.put(cursor.getString(0), cursor.getInt(1));
            }
            cursor.close();
        }
        ecu.setSecurityKeys(keys);
    }

    /**
     * The assemblies of the ECU's code and network that have DIDs, by assembly number, each with
     * its DIDs as {did, value, hardware flag}.
     */
    private static HashMap<String, ArrayList<String[]>> assembliesOf(EcuData ecu) {
        HashMap<String, ArrayList<String[]>> assemblies = new HashMap<String, ArrayList<String[]>>();
        if (database == null) {
            return assemblies;
        }
        Cursor cursor = database.rawQuery("SELECT a.assembly, d.did, d.value, d.hardware FROM assemblies a JOIN dids d ON d.assembly_id = a.id WHERE a.ecu_code = ? AND a.network = ?",
                new String[]{ecu.getEcuCode(), String.valueOf(ecu.getEcuNetwork().getVal())});
        while (cursor.moveToNext()) {
            if (!assemblies.containsKey(cursor.getString(0))) {
                assemblies.put(cursor.getString(0), new ArrayList<String[]>());
            }
            assemblies.get(cursor.getString(0)).add(new String[]{cursor.getString(1), cursor.getString(2), cursor.getString(3)});
        }
        cursor.close();
        return assemblies;
    }

    /**
     * Builds the values of ecu_values that match the condition, with their states, as the values
     * file's full lists are built (EcuValuesXMLParser.readValue).
     */
    private static ArrayList<ValueData> readValues(EcuData ecu, String condition, String[] args) {
        ArrayList<ValueData> values = new ArrayList<ValueData>();
        Cursor cursor = database.rawQuery("SELECT id, name, perma, base, vmin, vmax, div, mult, unit, flags, offset, maxd, nblv FROM ecu_values WHERE " + condition + " ORDER BY id", args);
        while (cursor.moveToNext()) {
            ValueData value = new ValueData(CarDataModel.getSharedInstance());
            value.setParentECU(ecu);
            value.setName(cursor.getString(1));
            value.setPermanentIdentifier(new PermaValueData(cursor.getString(2)));
            value.setBase(cursor.getInt(3));
            value.setMinValue(cursor.getInt(4));
            value.setMaxValue(cursor.getInt(5));
            value.setDivisor(cursor.getInt(6));
            value.setMultiplicator(cursor.getInt(7));
            value.setUnit(cursor.getString(8));
            value.setDisplayFlags(cursor.getInt(9));
            value.setOffsetConv(cursor.getInt(10));
            value.setMaxDecimals(cursor.getInt(11));
            if (cursor.getInt(12) == 4) {
                value.setValueType(value.getValueType() | ValueData.LV_TYPE_4_VALUE_MASK);
            }
            Cursor states = database.rawQuery("SELECT name, minv, maxv FROM value_states WHERE value_id = ? ORDER BY rowid", new String[]{cursor.getString(0)});
            while (states.moveToNext()) {
                StateData state = new StateData();
                state.setStateName(states.getString(0));
                state.setMinValue(states.getInt(1));
                state.setMaxValue(states.getInt(2));
                value.getStates().add(state);
            }
            if (states.getCount() > 0) {
                value.setValueType(value.getValueType() | ValueData.LV_TYPE_STATE_MASK);
            }
            states.close();
            value.setFullValue(true);
            values.add(value);
        }
        cursor.close();
        return values;
    }
}
