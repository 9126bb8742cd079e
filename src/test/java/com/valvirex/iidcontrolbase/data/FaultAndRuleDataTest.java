/*
 * Exercises the data classes under the fault, reflash and vehicle screens. It covers status bits
 * read from the hex code at the end of a fault name, the fault search filter, and copying rulesets
 * between assemblies. It also covers describing a rule from the texts table, linking parsed
 * assemblies along their chain, and matching VINs against the vehicle file's restrictions. Some
 * tests clear or restore the shared model state they change.
 */
package com.valvirex.iidcontrolbase.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrolbase.interpreters.RuleInterpreter;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.xml.GapXMLParser;
import com.valvirex.iidcontrolbase.xml.MobileAppUpdateXMLParser;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the fault screens, the reflash rules and the VIN recognition. */
@RunWith(RobolectricTestRunner.class)
public class FaultAndRuleDataTest {

	@Test
	public void statusCodeGivesTheStatusBitsAndIsLeftOutOfTheName() {
		// On an HSCAN fault the bracketed hex at the end of the name is read as the status byte
		// and cut from the displayed name.
		FaultData fault = new FaultData("P0123 Throttle (2C)", EcuNetwork.HSCAN);
		// 0x2C: pending (2), confirmed (3) and failed since last clear (5); a confirmed fault is not pending
		assertTrue(fault.getStatusBit(3) && fault.getStatusBit(5));
		assertFalse(fault.getStatusBit(2) || fault.getStatusBit(0));
		assertEquals("P0123 Throttle", fault.getFormattedFaultName());
		fault.setStatusBit(5, false);
		assertFalse(fault.getLastSatuts(5));

		// On a DS2 fault the same bracket form is neither read as status nor cut from the name.
		FaultData ds2 = new FaultData("Door lock (front)", EcuNetwork.DS2);
		assertFalse(ds2.getStatusBit(3));
		assertEquals("Door lock (front)", ds2.getFormattedFaultName());
	}

	@Test
	public void faultSearchKeepsTheMatchingFaultsOrAllFaultsOfAMatchingEcu() {
		CarDataModel car = CarDataModel.getSharedInstance();
		EcuData ecu = new EcuData("Body", 0, car);
		ecu.addFault(new FaultData("P0123 Throttle", EcuNetwork.HSCAN));
		ecu.addFault(new FaultData("B1000 Door", EcuNetwork.HSCAN));
		// Matching ignores case: door finds B1000 Door only.
		car.setMainFilter("door");
		// The ECU's filter cache is invalidated after every filter change, before the result is
		// read.
		ecu.invalidateFilterCache();
		assertEquals(1, ecu.getFilteredFaults().size());
		assertEquals("B1000 Door", ecu.getFilteredFaults().get(0).getFaultName());
		// BOD matches the ECU name Body, so both faults are kept although neither fault name
		// contains it.
		car.setMainFilter("BOD");
		ecu.invalidateFilterCache();
		assertEquals(2, ecu.getFilteredFaults().size());
		car.setMainFilter("xyz");
		ecu.invalidateFilterCache();
		assertTrue(ecu.getFilteredFaults().isEmpty());
		car.setMainFilter("");
	}

	/**
	 * Builds a one-rule ruleset whose fields are fixed except the operator, so two such rulesets
	 * differ only there.
	 */
	private static RulesetData ruleset(String operator) {
		RuleData rule = new RuleData();
		rule.setType("CM_QUAL_ENGINE");
		rule.setValue("VAL_V8");
		rule.setOper(operator);
		RulesetData ruleset = new RulesetData();
		ruleset.setPlatform("L320");
		ruleset.setYear("2010");
		ruleset.setModuleCode("");
		ruleset.setRules(new ArrayList<>(Arrays.asList(rule)));
		return ruleset;
	}

	@Test
	public void aRulesetIsTransposedOnceUnlessItDiffers() {
		AssemblyData from = new AssemblyData();
		from.setRules(new ArrayList<>(Arrays.asList(ruleset("EQ"))));
		AssemblyData other = new AssemblyData();
		other.setRules(new ArrayList<>(Arrays.asList(ruleset("EQ"), ruleset("NE"))));
		// Called on other with from as argument, it adds only the NE ruleset to from. The EQ
		// ruleset equals the one from already holds and is not copied again, so from ends with 2.
		other.transposeRules(from);
		assertEquals(2, from.getRules().size());
		assertEquals("NE", from.getRules().get(1).getRules().get(0).getOper());
	}

	@Test
	public void aRuleOfNoKnownTypeIsDescribedByItsTextNotByThePreviousRule() {
		BluetoothControlModel.getSharedInstance().setCurrentlyUsedDevice(new DeviceData());
		// Loads a text named RED and two rule definitions; YEAR has a type attribute and the
		// Colour rule after it has none.
		assertTrue(GapXMLParser.createParser("rule").parseXML("<rules><texts><text name=\"RED\" desc=\"Red paint\"/></texts>"
				+ "<rule name=\"YEAR\" type=\"1\"><vin value=\"A\" name=\"2010\"/></rule><rule name=\"Colour\"/></rules>"));
		RuleData rule = new RuleData();
		rule.setType("Colour");
		rule.setValue("RED");
		assertEquals(2, RuleInterpreter.getInterpreter(rule).interpretRule(rule));
		assertEquals("Red paint", rule.getDescription());
	}

	@Test
	public void anAssemblyIsLinkedToTheEndOfItsChainAndOneInAHardwareNumberIsReadApart() {
		BluetoothControlModel.getSharedInstance().setCurrentlyUsedDevice(new DeviceData());
		GapXMLParser.createParser("rule").parseXML("<rules><rule name=\"YEAR\" type=\"1\"/></rules>");
		ArrayList<AssemblyData> assemblies = CarDataModel.getSharedInstance().getAssemblies();
		// The assembly list is shared, so it is emptied before parsing.
		assemblies.clear();
		// AB-1 names AB-2, read after it, which names AB-3, read before both
		assertTrue(GapXMLParser.createParser("assembly").parseXML("<assemblies>"
				+ "<assembly><pn part=\"AB-3\"/></assembly>"
				+ "<assembly><pn part=\"AB-1\"/><lastpn>AB-2</lastpn><rules><ruleset rcode=\"AB\"><rule rtype=\"YEAR\"/></ruleset></rules></assembly>"
				+ "<assembly><pn part=\"AB-2\"/><hardpn part=\"HW-2\"><assembly><pn part=\"BT-1\"/></assembly></hardpn><lastpn>AB-3</lastpn></assembly>"
				+ "</assemblies>"));
		StringBuilder parts = new StringBuilder();
		for (AssemblyData assembly : assemblies)
			parts.append(assembly.getAssemPN().getPartNumber()).append(' ');
		// BT-1, nested under AB-2's hardware number, is listed as an assembly of its own, ahead of
		// AB-2.
		assertEquals("AB-3 AB-1 BT-1 AB-2 ", parts.toString());
		assertSame(assemblies.get(0), assemblies.get(1).getLatestAssembly());
		// AB-1 names AB-2, which names AB-3, so both follow the chain to AB-3.
		assertSame(assemblies.get(0), assemblies.get(3).getLatestAssembly());
		// AB-1's ruleset with rcode AB ends up on AB-3, the latest assembly of the chain.
		assertEquals("AB", assemblies.get(0).getRules().get(0).getModuleCode());
	}

	@Test
	public void vinRestrictionsOfTheVehicleFilePickTheVehicle() {
		assertTrue(new MobileAppUpdateXMLParser().parseXML("<updateData><vehicles>"
				+ "<vehicle id=\"1\" code=\"L320\" name=\"Sport\" flags=\"0\"><restriction pos=\"1\" length=\"3\" matches=\"SAL,SAJ\" inverse=\"0\"/>"
				+ "<restriction pos=\"4\" length=\"2\" matches=\"LS\" inverse=\"1\"/></vehicle></vehicles></updateData>"));
		VehicleVinData vehicle = CarDataModel.getSharedInstance().getVehicleDefinitions().get(0);
		// Positions are 1-based: SAJ fills positions 1 to 3 and GA at 4 to 5 is not LS, so the
		// inverse restriction passes. SALLS... below fails it with LS there.
		assertTrue(vehicle.testVin("SAJGA2FE8HA123456"));
		assertFalse(vehicle.testVin("SALLSAA138A170406"));
		assertFalse(vehicle.testVin("WBAGA2FE8HA123456"));
	}

	@Test
	public void unknownElementsArePassedOverAndTheLaterRestrictionsAndVehiclesLoad() {
		assertTrue(new MobileAppUpdateXMLParser().parseXML("<updateData><vehicles><vehicle code=\"L320\"><note/>"
				+ "<restriction pos=\"4\" length=\"2\" matches=\"LS\" inverse=\"0\"/></vehicle><note/>"
				+ "<vehicle code=\"L322\"/></vehicles></updateData>"));
		ArrayList<VehicleVinData> vehicles = CarDataModel.getSharedInstance().getVehicleDefinitions();
		assertEquals(2, vehicles.size());
		// GA is not LS, so this false shows that the restriction after the unknown note was
		// loaded.
		assertFalse(vehicles.get(0).testVin("SALGA2FE8HA123456"));
		assertEquals("L322", vehicles.get(1).getCode());
	}
}
