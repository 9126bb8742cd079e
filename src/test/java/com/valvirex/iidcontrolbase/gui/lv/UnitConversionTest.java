package com.valvirex.iidcontrolbase.gui.lv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.gui.SettingsMainFragment;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.stubs.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The preferred unit of a base unit, chosen from the settings, is written to conversion.txt,
 * read back at the next start and used by the values.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitConversionTest {

	@Test
	public void chosenUnitIsSavedRestoredAndApplied() throws Exception {
		AndroidHost host = new AndroidHost();
		BaseActivity activity = (BaseActivity) host.launch();
		activity.switchFragment(new SettingsMainFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
		host.settle(1000);

		assertTrue(host.tap("Unit conversions"));
		assertTrue(host.screenText().contains("\u02daC"));
		assertTrue(host.tap("Temperature"));
		assertTrue(host.tap("\u02daF"));

		CarDataModel model = CarDataModel.getSharedInstance();
		// the next start reads the choice back from conversion.txt
		model.clearCurrentData();
		assertEquals("\u02daF", model.getConversionPreferences().get("C"));

		ValueData temperature = new ValueData(model);
		temperature.setUnit("C");
		assertEquals("\u02daF", temperature.getUnit());
		assertEquals(212f, temperature.valueAsFloat(100), 0.01f);
	}

	@Test
	public void chosenSetIsSavedAndRestored() throws Exception {
		AndroidHost host = new AndroidHost();
		BaseActivity activity = (BaseActivity) host.launch();
		LVUnitConversionSetFragment sets = new LVUnitConversionSetFragment();
		sets.setCaller(new SettingsMainFragment());
		sets.setReturnDestination(BaseDestination.LEFT);
		activity.switchFragment(sets, BaseDestination.LEFT, BaseDirection.FORWARD);
		host.settle(1000);

		assertTrue(host.tap("Imperial (in)"));
		CarDataModel model = CarDataModel.getSharedInstance();
		// the next start reads the set back from conversion.txt
		model.clearCurrentData();
		assertEquals("mph", model.getConversionPreferences().get("kph"));
	}
}
