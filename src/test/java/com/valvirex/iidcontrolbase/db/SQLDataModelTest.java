/*
 * Writes a small version-3 database into the app's XML folder before each test and checks
 * SQLDataModel against it. The tests cover the build reported as databases are opened or missing,
 * and how an assembly number picks an ECU's variant ids. They also cover how hardware and software
 * DIDs identify an assembly when its number is unknown, and how the full CCF list loads. Build
 * lookups show that the model keeps one database open between calls, so it is closed before and
 * after every test.
 */
package com.valvirex.iidcontrolbase.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.EcuNetwork;
import com.valvirex.iidcontrolbase.data.ValueData;

import java.io.File;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ECU/CCF database the loading chain downloads as XML/<version>.data. */
@RunWith(RobolectricTestRunner.class)
public class SQLDataModelTest {
	private Context ctx;
	/**
	 * Body ECU with code BCM and an empty DID map, rebuilt for each test so values put by one test
	 * do not reach the next.
	 */
	private EcuData ecu;

	@Before
	public void writeDatabase() {
		ctx = RuntimeEnvironment.getApplication();
		File file = new File(ctx.getDir("XML", Context.MODE_PRIVATE), "3.data");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE build_info(build INTEGER)");
		db.execSQL("CREATE TABLE assemblies(id INTEGER PRIMARY KEY, ecu_code TEXT, network INTEGER, assembly TEXT, base_variant INTEGER, ecu_variant INTEGER)");
		db.execSQL("CREATE TABLE dids(assembly_id INTEGER, did TEXT, value TEXT, hardware INTEGER)");
		db.execSQL("CREATE TABLE ecu_values(id INTEGER PRIMARY KEY, kind INTEGER, base_variant INTEGER, ecu_variant INTEGER, name TEXT, perma TEXT, base INTEGER, vmin INTEGER, vmax INTEGER, div INTEGER, mult INTEGER, unit TEXT, flags INTEGER, offset INTEGER, maxd INTEGER, nblv INTEGER)");
		db.execSQL("CREATE TABLE value_states(value_id INTEGER, name TEXT, minv INTEGER, maxv INTEGER)");
		db.execSQL("CREATE TABLE routines(base_variant INTEGER, ecu_variant INTEGER, routine_id INTEGER, title TEXT)");
		db.execSQL("CREATE TABLE security_keys(base_variant INTEGER, ecu_variant INTEGER, name TEXT, key INTEGER)");
		db.execSQL("INSERT INTO build_info VALUES (12)");
		db.execSQL("INSERT INTO assemblies VALUES (1, 'BCM', 2, 'AB12-345', 7, 70), (2, 'BCM', 2, 'AB12-999', 7, 71)");
		// Both assemblies share hardware DID value HW-1 and differ only by F188, so only the
		// software DID tells them apart.
		db.execSQL("INSERT INTO dids VALUES (1, 'F191', 'HW-1', 1), (1, 'F188', 'SW-A', 0), (2, 'F191', 'HW-1', 1), (2, 'F188', 'SW-B', 0)");
		// Door, kind 0 for variant 7/71, is read back as a live value of that ECU; Alarm, kind 2
		// with variant 0/0, becomes the one CCF entry.
		db.execSQL("INSERT INTO ecu_values VALUES (1, 0, 7, 71, 'Door', 'AAEAAQAAAP8AAAAAAAAAAA==', 0, 0, 1, 1, 1, '', 0, 0, 0, 1)");
		db.execSQL("INSERT INTO ecu_values VALUES (2, 2, 0, 0, 'Alarm', 'AAEAAgAAAP8AAAAAAAAAAA==', 0, 0, 1, 1, 1, '', 0, 0, 0, 1)");
		db.execSQL("INSERT INTO value_states VALUES (2, 'Off', 0, 0), (2, 'On', 1, 1)");
		db.execSQL("INSERT INTO routines VALUES (7, 71, 513, 'Window learn')");
		db.execSQL("INSERT INTO security_keys VALUES (7, 71, 'level1', 4660)");
		db.close();

		ecu = new EcuData("Body", 0, null);
		ecu.setEcuCode("BCM");
		ecu.setEcuNetwork(EcuNetwork.HSCAN);
		ecu.setDidNumbers(new HashMap<String, String>());
		SQLDataModel.closeDatabase();
	}

	@After
	public void close() {
		SQLDataModel.closeDatabase();
	}

	@Test
	public void buildIsThatOfTheOpenDatabaseAndZeroWithoutOne() {
		assertEquals(12, SQLDataModel.getBuildForVersion(ctx, 3));
		assertEquals(12, SQLDataModel.getBuild(ctx));
		// Asking for an absent version leaves no database open: the build reads 0 and the calls
		// below find nothing.
		assertEquals(0, SQLDataModel.getBuildForVersion(ctx, 4));
		assertEquals(0, SQLDataModel.getBuild(ctx));
		assertNull(SQLDataModel.loadCCFData(ctx));
		assertFalse(SQLDataModel.validateAssemblyForEcu(ctx, ecu));
	}

	@Test
	public void aCorruptDownloadCountsAsNoDatabase() throws Exception {
		java.nio.file.Files.write(new File(ctx.getDir("XML", Context.MODE_PRIVATE), "5.data").toPath(), "not a database".getBytes());
		// A file that SQLite cannot open counts as missing, giving build 0.
		assertEquals(0, SQLDataModel.getBuildForVersion(ctx, 5));
	}

	@Test
	public void knownAssemblyGivesItsVariantDataAndKeys() {
		SQLDataModel.getBuildForVersion(ctx, 3);
		ecu.setAssemblyNumber("AB12-000");
		// AB12-000 matches no row; AB12-999 matches row 2, giving its 7 and 71.
		assertFalse(SQLDataModel.validateAssemblyForEcu(ctx, ecu));
		ecu.setAssemblyNumber("AB12-999");
		assertTrue(SQLDataModel.validateAssemblyForEcu(ctx, ecu));
		assertEquals(7, ecu.getBaseVariantId());
		assertEquals(71, ecu.getEcuVariantId());

		// Loads the rows of variant 7/71, Door as a live value and routine 513; the security keys
		// come from a separate call.
		SQLDataModel.getDataForEcu(ctx, ecu);
		assertEquals("Door", ecu.getLiveValues().get(0).getName());
		assertTrue(ecu.getLiveValues().get(0).isFullValue());
		assertEquals(513, ecu.getRoutines().get(0).getRoutineID());
		SQLDataModel.getSecurityKeys(ctx, ecu);
		assertEquals(4660, (int) ecu.getSecurityKeys().get("level1"));
	}

	@Test
	public void unreadableAssemblyIsFoundThroughItsDids() {
		SQLDataModel.getBuildForVersion(ctx, 3);
		// F191 is the only hardware DID, listed once although both assemblies have it.
		assertArrayEquals(new Object[] {"F191"}, SQLDataModel.getHardwareDIDS(ctx, ecu).toArray());
		ecu.getDidNumbers().put("F191", "HW-2");
		assertNull(SQLDataModel.validateHardware(ctx, ecu));
		ecu.getDidNumbers().put("F191", "HW-1");
		// HW-1 matches both assemblies, so the software DIDs still to read are returned; HW-2
		// matched none and gave null.
		assertArrayEquals(new Object[] {"F188"}, SQLDataModel.validateHardware(ctx, ecu).toArray());
		ecu.getDidNumbers().put("F188", "SW-C");
		assertFalse(SQLDataModel.validateDIDs(ctx, ecu));
		ecu.getDidNumbers().put("F188", "SW-A");
		// SW-A picks assembly 1, whose number is written into the ECU and then validated to ecu
		// variant 70.
		assertTrue(SQLDataModel.validateDIDs(ctx, ecu));
		assertEquals("AB12-345", ecu.getAssemblyNumber());
		assertTrue(SQLDataModel.validateAssemblyForEcu(ctx, ecu));
		assertEquals(70, ecu.getEcuVariantId());
	}

	@Test
	public void fullCcfListCarriesPermanentIdsAndStates() {
		SQLDataModel.getBuildForVersion(ctx, 3);
		EcuData ccf = SQLDataModel.loadCCFData(ctx);
		// The CCF list comes back as an EcuData with id -1 that holds only the kind 2 row.
		assertEquals(-1, ccf.getEcuId());
		assertEquals(1, ccf.getConfigs().size());
		ValueData alarm = ccf.getConfigs().get(0);
		assertEquals("AAEAAgAAAP8AAAAAAAAAAA==", alarm.getPermanentIdentifier().generateBase64ID());
		assertEquals("On", alarm.getStates().get(1).getStateName());
		assertEquals(1, alarm.getValueType() & 1);
	}
}
