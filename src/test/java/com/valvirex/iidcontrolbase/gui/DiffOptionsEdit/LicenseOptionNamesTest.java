/*
 * Parses a licence option list of two groups and checks each group's name per language.
 */
package com.valvirex.iidcontrolbase.gui.DiffOptionsEdit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The licence option list's bilingual names, as the licence edit screen shows them. */
@RunWith(RobolectricTestRunner.class)
public class LicenseOptionNamesTest {

	@Test
	public void missingFrenchNameFallsBackToTheEnglishOne() {
		LicenseOptionXMLParser parser = new LicenseOptionXMLParser();
		assertTrue(parser.parseXML("<licenseOptions><groupList id=\"1\" name=\"Engine\"/>"
				+ "<groupList id=\"2\" name=\"Exhaust\" nameFr=\"Echappement\"/></licenseOptions>"));
		// objectId is read from the id attribute.
		assertEquals(1, parser.groups.get(0).objectId);
		// Group 1 has no nameFr, so French falls back to name.
		assertEquals("Engine", parser.groups.get(0).getLanguageName("fr"));
		// The language code matches regardless of case, so FR gives the nameFr text.
		assertEquals("Echappement", parser.groups.get(1).getLanguageName("FR"));
		assertEquals("Exhaust", parser.groups.get(1).getLanguageName("en"));
	}
}
