/*
 * Tests for the map's data and screens. The amenity XML is parsed, and its vertices and edges are
 * fed through MapItenaryModel into Dijkstra for shortest routes. Other tests cover the quad tree's
 * range query over a fixed set of points, and AmenityDetailFragment shown in an activity launched
 * by AndroidHost. The rest cover the map squares parser, the MapSettingsView cache panel and the
 * warmer icon of ClusterIconModalView. The warmer test writes to the shared CarDataModel and its
 * static warmer index, and resets that index in a finally block. Two recursive helpers walk view
 * trees depth first, one to gather text and one to find a button by its label.
 */
package com.valvirex.iidcontrolbase.gui.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.gui.map.TBQuadTree.TBBoundingBox;
import com.valvirex.iidcontrolbase.gui.map.TBQuadTree.TBQuadTree;
import com.valvirex.iidcontrolbase.gui.map.TBQuadTree.TBQuadTreeNodeData;
import com.valvirex.iidcontrolbase.gui.map.datastructures.Dijkstra;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.xml.AmenitiesXMLParser;
import com.valvirex.iidcontrolbase.xml.MapSquaresXMLParser;
import com.valvirex.stubs.AndroidHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The map's amenity file (amenities and the route graph), the route search over it, the quad
 * tree's region query, the amenity detail screen, the map squares file, the map cache panel and
 * the cluster's warmer icon.
 */
@RunWith(RobolectricTestRunner.class)
public class MapAmenitiesRoutesTest {

	/** Vertex i lists its edges; edge "a,b" joins vertices a and b. 0-1-2-3 (3.7) beats the direct 0-3 (5.0). */
	private static final String AMENITIES = "<map>"
			+ "<amenity lat=\"46.81\" long=\"-71.21\" tel=\"4185550100\" title=\"Relais du Lac\" description=\"Fuel and food\""
			+ " sourceCat=\"fuel\" sourceSousCat=\"station\" link=\"https://relais.example/\" address=\"1 Rue du Lac\"/>"
			+ "<amenity lat=\"46.90\" long=\"-71.30\" tel=\"4185550111\" title=\"Garage Nord\" description=\"Repairs\""
			+ " sourceCat=\"repair\" sourceSousCat=\"garage\" link=\"https://garage.example/\" address=\"2 Rang Nord\"/>"
			+ "<vertex value=\"0,1\" cat=\"1\"/><vertex value=\"0,2\" cat=\"2\"/><vertex value=\"2,3\" cat=\"3\"/><vertex value=\"1,3\" cat=\"4\"/>"
			+ "<edge value=\"0,1\" distance=\"1.0\"/><edge value=\"0,3\" distance=\"5.0\"/>"
			+ "<edge value=\"1,2\" distance=\"1.5\"/><edge value=\"2,3\" distance=\"1.2\"/>"
			+ "</map>";

	/**
	 * Parses the fixed AMENITIES string anew on each call, so no test sees another's parser. The
	 * assertion on parseXML's result makes a parse failure fail here, instead of showing up later
	 * as empty lists.
	 */
	private static AmenitiesXMLParser parse() {
		AmenitiesXMLParser parser = new AmenitiesXMLParser();
		assertTrue(parser.parseXML(AMENITIES));
		return parser;
	}

	@Test
	public void amenityFileGivesAmenitiesAndGraph() {
		AmenitiesXMLParser parser = parse();

		// Index 1 is the second amenity in the document, so these checks rely on the parser
		// keeping document order.
		assertEquals(2, parser.getAmenities().size());
		AmenityData garage = parser.getAmenities().get(1);
		assertEquals("Garage Nord", garage.getTitle());
		assertEquals("4185550111", garage.getTelephone());
		assertEquals("garage", garage.getSubCategory());
		assertEquals(4, parser.getVertices().size());
		assertEquals(4, parser.getEdges().size());
		// Edge 3 is the fourth edge element, "2,3". Its value is split at the comma into the
		// string ids "2" and "3", and its distance is read as 1.2.
		assertEquals(List.of("2", "3"), parser.getEdges().get(3).getVertices());
		assertEquals(1.2, parser.getEdges().get(3).getDistance(), 0);
	}

	@Test
	public void routeOverParsedGraphTakesTheShortestPath() {
		AmenitiesXMLParser parser = parse();
		MapItenaryModel model = new MapItenaryModel();
		// Dijkstra builds its graph from the model, so the parsed vertices and edges are copied
		// into the model's lists before createGraph is called.
		model.getVertices().addAll(parser.getVertices());
		model.getEdges().addAll(parser.getEdges());
		Dijkstra dijkstra = new Dijkstra();
		dijkstra.createGraph(model);

		// from 'to' back to 'from': the three short legs, not the direct long edge
		assertArrayEquals(new int[] {3, 2, 1, 0}, dijkstra.execute(0, 3));
		// The same graph answers a second query. The edge 0-1 of 1.0 is already the shortest way,
		// and the path again comes back destination first: 1, then 0.
		assertArrayEquals(new int[] {1, 0}, dijkstra.execute(0, 1));
	}

	@Test
	public void routeToAVertexThatNoEdgeReachesIsEmpty() {
		AmenitiesXMLParser parser = new AmenitiesXMLParser();
		// Three vertex entries but only the edge 0-1, so vertex 2 has no edge at all, and the
		// route from 0 to 2 must come back as an empty array, not a partial path.
		assertTrue(parser.parseXML("<map><vertex value=\"0,1\" cat=\"1\"/><vertex value=\"0,2\" cat=\"2\"/><vertex value=\"2,3\" cat=\"3\"/>"
				+ "<edge value=\"0,1\" distance=\"1.0\"/></map>"));
		MapItenaryModel model = new MapItenaryModel();
		model.getVertices().addAll(parser.getVertices());
		model.getEdges().addAll(parser.getEdges());
		Dijkstra dijkstra = new Dijkstra();
		dijkstra.createGraph(model);

		assertEquals(0, dijkstra.execute(0, 2).length);
	}

	@Test
	public void quadTreeRegionQueryReturnsOnlyPointsInsideTheBox() {
		// Inside the tree's box (0,0)-(10,10) and the query box (4,4)-(7,7): (5,5) lies strictly
		// inside, and (4,6) and (7,7) lie on the query's edges. (6,2) fails on y, and (2,8) fails
		// on both x and y.
		TBQuadTreeNodeData[] points = new TBQuadTreeNodeData[] {
				new TBQuadTreeNodeData(1, 1), new TBQuadTreeNodeData(2, 8), new TBQuadTreeNodeData(5, 5),
				new TBQuadTreeNodeData(6, 2), new TBQuadTreeNodeData(7, 7), new TBQuadTreeNodeData(9, 9),
				new TBQuadTreeNodeData(4, 6), new TBQuadTreeNodeData(20, 20) };
		// a bucket of one splits the tree at each further point
		List<String> found = new ArrayList<String>();
		// The callback records each point it is given as "x,y", with the coordinates cut to ints.
		TBQuadTree.TBQuadTreeGatherDataInRange(
				TBQuadTree.TBQuadTreeBuildWithData(points, points.length, new TBBoundingBox(0, 0, 10, 10), 1),
				new TBBoundingBox(4, 4, 7, 7), data -> found.add((int) data.getX() + "," + (int) data.getY()));

		// The order of the callbacks follows the tree's quadrants, so the list is sorted first. As
		// strings, "4,6" < "5,5" < "7,7".
		Collections.sort(found);
		// edges count as inside; (20,20) lies outside the tree and is dropped
		assertEquals(List.of("4,6", "5,5", "7,7"), found);
	}

	@Test
	public void amenityDetailShowsTheAmenityAndOpensItsSite() throws Exception {
		AndroidHost host = new AndroidHost();
		BaseActivity activity = (BaseActivity) host.launch();
		AmenityDetailFragment fragment = new AmenityDetailFragment();
		Bundle args = new Bundle();
		// The fragment gets its amenity as a serialized object under the "amenity" argument: here
		// the first amenity, "Relais du Lac", with its link.
		args.putSerializable("amenity", parse().getAmenities().get(0));
		fragment.setArguments(args);
		activity.switchFragment(fragment, BaseDestination.LEFT, BaseDirection.FORWARD);
		host.settle(1000);

		String text = host.screenText();
		assertTrue(text, text.contains("Fuel and food"));
		assertTrue(text, text.contains("4185550100"));
		// the button under the phone number carries the title and opens the amenity's link
		find(host.top().getWindow().getDecorView(), "Relais du Lac").performClick();
		host.settle(300);
		// The click's intent is the most recent one the host recorded, so it is taken from the end
		// of othersStarted.
		Intent visit = host.othersStarted.get(host.othersStarted.size() - 1);
		assertEquals(Intent.ACTION_VIEW, visit.getAction());
		assertEquals("https://relais.example/", visit.getDataString());
	}

	@Test
	public void amenityWithoutLinkStaysOnItsDetail() throws Exception {
		AmenitiesXMLParser parser = new AmenitiesXMLParser();
		// The same garage as in AMENITIES but with no link attribute, so the parsed amenity has no
		// site to open.
		assertTrue(parser.parseXML("<map><amenity lat=\"46.90\" long=\"-71.30\" tel=\"4185550111\" title=\"Garage Nord\""
				+ " description=\"Repairs\" sourceCat=\"repair\" sourceSousCat=\"garage\" address=\"2 Rang Nord\"/></map>"));
		AndroidHost host = new AndroidHost();
		BaseActivity activity = (BaseActivity) host.launch();
		AmenityDetailFragment fragment = new AmenityDetailFragment();
		Bundle args = new Bundle();
		args.putSerializable("amenity", parser.getAmenities().get(0));
		fragment.setArguments(args);
		activity.switchFragment(fragment, BaseDestination.LEFT, BaseDirection.FORWARD);
		host.settle(1000);

		// the title button has no site to open: the tap leaves the detail as it was
		find(host.top().getWindow().getDecorView(), "Garage Nord").performClick();
		host.settle(300);
		// No intent at all was started by the tap, and the description is still on screen.
		assertTrue(host.othersStarted.isEmpty());
		assertTrue(host.screenText().contains("Repairs"));
	}

	@Test
	public void mapSquaresFileListsItsSquares() {
		MapSquaresXMLParser parser = new MapSquaresXMLParser();
		assertTrue(parser.parseXML("<squares>\n<square id=\"12_34\" size=\"1.5\"/>\n<square id=\"12_35\" size=\"2\"/>\n</squares>"));
		// The squares map is keyed by each square's id attribute. The sizes are parsed but not
		// checked here.
		assertEquals(Set.of("12_34", "12_35"), parser.squares.keySet());
	}

	@Test
	public void cachePanelClearsTheTileLevelsOnly() throws Exception {
		// The map directory holds a tile nested under the numbered directory "3" and a plain
		// squares.xml file next to it. The test checks that clearing removes the first and keeps
		// the second.
		File map = new ExtraFileData("", "Map", 0).getFile();
		File tile = new File(map, "3/4/5.png");
		tile.getParentFile().mkdirs();
		assertTrue(tile.createNewFile());
		File other = new File(map, "squares.xml");
		assertTrue(other.createNewFile());

		MapSettingsView panel = new MapSettingsView(RuntimeEnvironment.getApplication(), true);
		// find returns null when no button has this label, so a missing button fails here with a
		// NullPointerException.
		find(panel, "Clear cache").performClick();

		// The whole "3" directory is gone, not just the tile inside it.
		assertFalse(new File(map, "3").exists());
		assertTrue(other.exists());
	}

	@Test
	public void cachePanelNewTotalCountsTheCurrentCache() {
		MapSettingsView panel = new MapSettingsView(RuntimeEnvironment.getApplication(), true);
		// New total = current + added − deleted: 100 + 20 − 5 = 115, shown with two decimals as
		// "115.00 MB".
		panel.addCurrentSavedValue(100);
		panel.addToAddMBValue(20);
		panel.addToDeleteMBValue(5);

		StringBuilder text = new StringBuilder();
		collectText(panel, text);
		assertTrue(text.toString(), text.toString().contains("Current: 100.00 MB") && text.toString().contains("new Saved: 115.00 MB"));
	}

	@Test
	public void warmerOffShowsTheGloveAtZero() {
		CarDataModel model = CarDataModel.getSharedInstance();
		ValueData warmer = new ValueData();
		// The warmer's value is set to 0 through index 0 of its current value. The drawable
		// expected below is the glove at level 0.
		warmer.getCurrentValue().set(0, 0);
		model.getSnowmobileArray().add(warmer);
		// SPECIAL_WARMER is pointed at the ValueData just appended, the last index of the shared
		// snowmobile array.
		CarDataModel.SPECIAL_WARMER = model.getSnowmobileArray().size() - 1;
		try {
			ClusterIconModalView modal = new ClusterIconModalView(RuntimeEnvironment.getApplication());
			modal.updateIcon(ClusterIconModalView.CLUSTER_ICON_WARMER_GLOVE);
			// The icon is found by position: the first child of the modal's first child.
			ImageView icon = (ImageView) ((ViewGroup) modal.getChildAt(0)).getChildAt(0);
			assertEquals(R.drawable.cluster_glove_0_large, shadowOf(icon.getDrawable()).getCreatedFromResId());
		} finally {
			// Restored in finally, so a failed assertion does not leave the static index pointing
			// at this test's value.
			CarDataModel.SPECIAL_WARMER = -1;
		}
	}

	/**
	 * Depth first, one line per TextView, Buttons included since they are TextViews. Children are
	 * visited in child-index order.
	 */
	private static void collectText(View v, StringBuilder text) {
		if (v instanceof TextView) {
			text.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collectText(((ViewGroup) v).getChildAt(i), text);
			}
		}
	}

	/**
	 * Returns the first Button, in depth-first order, whose text equals the label exactly, or null
	 * if none matches.
	 */
	private static Button find(View v, String text) {
		if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
			return (Button) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
