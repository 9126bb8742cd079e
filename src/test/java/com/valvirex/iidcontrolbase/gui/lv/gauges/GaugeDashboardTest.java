package com.valvirex.iidcontrolbase.gui.lv.gauges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrolbase.data.NumberData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.GapExpressionSetting;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeLayoutData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeSettings;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeValueData;
import com.valvirex.iidcontrolbase.gui.map.DashboardSession;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.xml.GapXMLParser;
import com.valvirex.iidcontrolbase.xml.GaugeDefinitionXMLParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The dashboard opens with the preloaded gauge pack, and its gauge shows the value the tool streams. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class GaugeDashboardTest {

	/** A gauge pack's number given as an expression of its settings: the bracket is worked out first. */
	@Test
	public void gaugeNumberFollowsItsExpression() {
		HashMap<String, GapExpressionSetting> settings = new HashMap<>();
		GapExpressionSetting max = new GapExpressionSetting();
		max.setRawValue(8000);
		settings.put("max", max);
		NumberData half = new NumberData("(max - 2000) / 2");
		half.evaluate(settings);
		assertEquals(3000, half.number, 0);
	}

	/** The vehicle's hard-coded values: one with a state without a name leaves the values after it read. */
	@Test
	public void hardcodedValuesAreReadPastAStateWithoutName() {
		GapXMLParser.createParser("LV_IO").parseXML("<ecus><hardcodedLVs><lv name=\"Mode\" length=\"1\"><state min=\"0\" max=\"0\"/></lv>"
				+ "<lv name=\"Gear\" length=\"1\"/></hardcodedLVs></ecus>");
		ArrayList<ValueData> values = CarDataModel.getSharedInstance().getSnowmobileArray();
		assertEquals(2, values.size());
		assertEquals("Gear", values.get(1).getName());
	}

	/** A layout choice ends at its own end tag: what follows it stays in its layout, and the layout's siblings in the visuals. */
	@Test
	public void elementsAfterALayoutChoiceStayInTheirLayout() {
		GaugeDefinitionXMLParser parser = new GaugeDefinitionXMLParser("");
		parser.parseXML("<gaugeDef id=\"g\" version=\"1\"><visuals><layout type=\"vertical\"><layout_choice condition=\"portrait\"><text type=\"name\"/>"
				+ "</layout_choice><text type=\"current\"/></layout><jukebox id=\"tune\"/></visuals></gaugeDef>");
		GaugeLayoutData visuals = parser.getRootGauge().getVisuals();
		assertEquals(2, visuals.getChildren().size());
		assertEquals(1, ((GaugeLayoutData) visuals.getChildren().get(0)).getChildren().size());
	}

	@Test
	public void preloadedGaugeShowsToolValue() throws Exception {
		DashboardSession app = new DashboardSession().connect();
		app.openDashboard();
		app.host.settle(2000);

		assertTrue(app.tool.received.contains(48));
		String screen = app.host.screenText();
		assertTrue(screen, screen.matches("(?s).*Engine speed\n1[0-9]{2}\n.*"));
		// the dashboard records on its own, and its gauge follows the tool while it does
		assertTrue(CarDataModel.getSharedInstance().isLogging());
		app.tool.liveValue = 5200;
		app.host.settle(1000);
		screen = app.host.screenText();
		assertTrue(screen, screen.matches("(?s).*Engine speed\n52[0-9]{2}\n.*"));

		// a saved layout of this pack version keeps its value; one of another version gives way to the pack's defaults
		CarDataModel model = CarDataModel.getSharedInstance();
		SavedGaugeSettings saved = model.gaugeForID("main").getDefaultSettings();
		SavedGaugeValueData speed = new SavedGaugeValueData();
		speed.setValueIndex(0);
		saved.valueSettings("main").setValue(speed);
		saved.valueSettings("main").selectValue(0);
		assertEquals(0, model.validateGaugeSettings(saved).value("main").getValueIndex());
		saved.setXmlVersion(2);
		assertEquals(1, model.validateGaugeSettings(saved).value("main").getValueIndex());
	}
}
