/*
 * Robolectric test that writes a gauge's saved settings to XML under a French default locale,
 * parses the XML back and checks the ID, the selected value's index and its float bounds, and that
 * a slot without a value reads back as null.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valvirex.iidcontrolbase.xml.SavedGaugeXMLParser;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A gauge's saved settings (GaugeSettings_<id>.xml) read back as they were written, whatever the
 * device's locale, which is what restores a dashboard at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedGaugeSettingsTest {

	@Test
	public void valueSettingsReadBackAsWrittenInAnyLocale() {
		Locale before = Locale.getDefault();
		// Locale.FRANCE formats decimals with a comma, so this checks that the floats round-trip;
		// the finally block restores the JVM-wide default for later tests.
		Locale.setDefault(Locale.FRANCE);
		try {
			SavedGaugeSettings settings = new SavedGaugeSettings();
			settings.setID("digital");
			SavedGaugeValueData value = new SavedGaugeValueData();
			value.setValueIndex(3);
			value.setMinValue(-20.5f);
			value.setMaxValue(120.25f);
			settings.valueSettings("main").setValue(value);
			settings.valueSettings("main").selectValue(3);
			settings.valueSettings("unused");

			SavedGaugeXMLParser parser = new SavedGaugeXMLParser();
			parser.parseXML(settings.toXMLWithHeader(true));
			SavedGaugeSettings read = parser.getRootGaugeSettings();

			assertEquals("digital", read.getID());
			SavedGaugeValueData readValue = read.value("main");
			assertEquals(3, readValue.getValueIndex());
			// A zero delta works because -20.5 and 120.25 are exact in binary float.
			assertEquals(-20.5f, readValue.getMinValue(), 0f);
			assertEquals(120.25f, readValue.getMaxValue(), 0f);
			assertNull(read.value("unused"));
		} finally {
			Locale.setDefault(before);
		}
	}
}
