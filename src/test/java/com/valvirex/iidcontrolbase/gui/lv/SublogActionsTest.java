package com.valvirex.iidcontrolbase.gui.lv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.data.LVSubLogData;
import com.valvirex.iidcontrolbase.data.SampleData;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.stubs.WebBridgeServer;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Of two sublogs of a recorded log, one is deleted (the log keeps its values), the other renamed,
 * shared with a friend (sign-in, friend added, upload), renamed on the web and deleted; the friend then
 * opens the log, with the values recorded, and its sublog from the online logs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class SublogActionsTest {
	private LiveValueSession s;

	@Test
	public void aSharedSublogIsUploadedAndTheFriendOpensIt() throws Exception {
		new WebBridgeServer(Files.createTempDirectory("web").toFile()).start();
		s = new LiveValueSession();
		s.watchBoost();
		s.recordLog();
		String log = s.model.getSavedLogs().get(0).getLogName();
		int ann = account("ann");
		account("bob");

		// two sublogs: ranges of the log, saved from its graph; deleting one leaves the log whole
		s.openFromSettings("Logs");
		tap(log, "View", "Graph", "map_arrow_left", "range_black");
		List<ArrayList<Integer>> recorded = boost();
		s.model.getSelectedLog().setSecondMark(1);
		tap("range_save_black");
		typeAndTap("Spare", "OK");
		tap("range_save_black");
		typeAndTap("Lap", "OK");
		s.openFromSettings("Logs");
		tap("Sublogs", "More", "VIN: " + s.tool.vin, "Delete", "Yes", "OK");
		s.host.back();
		tap("Sublogs");
		assertFalse(s.host.screenText().contains("Spare"));
		s.host.back();
		tap(log, "View");
		assertEquals(recorded, boost());
		s.openFromSettings("Logs");
		tap("Sublogs", "Lap", "Rename");
		typeAndTap("Lap 2", "OK");
		LVSubLogData sublog = s.model.getSavedSublogs().get(0);
		assertEquals("Lap 2", sublog.getName());

		// Share asks for the account, offers the friends to pick, then uploads
		tap("Share");
		signIn("bob");
		tap("Manage friends");
		field("User name", "ann");
		tap("Validate");
		s.host.back();
		tap("ann Builder", "Share");
		assertTrue(s.host.waitFor("Upload complete.", 5000));
		assertEquals("<f" + ann + ">", sublog.getSharingCode());
		tap("startech_validate_button_enable", "Lap 2", "Rename");
		typeAndTap("Fast lap", "OK");
		assertTrue(s.host.waitFor("Fast lap", 3000));

		tap("More", "Fast lap", "Delete", "Yes", "OK");
		assertTrue(s.host.screenText().contains("No logs"));
		s.model.clearCurrentData();
		assertTrue(s.model.getSavedSublogs().isEmpty());

		// the friend's online logs: bob's log and the one sublog, each downloaded and shown
		s.openFromSettings("Online logs");
		signIn("ann");
		tap("bob Builder");
		assertTrue(s.host.waitFor(log, 5000));
		tap(log, "Download");
		for (int i = 0; i < 100 && !(s.top().getLeftFragment() instanceof LVDisplayFragment); i++)
			s.host.settle(50);
		assertTrue(s.top().getLeftFragment() instanceof LVDisplayFragment);
		assertEquals("Boost", s.model.getSelectedLogValues().get(0).getName());
		assertEquals(recorded, boost());
		s.host.back();
		tap("Sublogs");
		assertFalse(s.host.screenText().contains("Lap 2"));
		tap("Fast lap", "Download");
		assertTrue(s.top().getLeftFragment() instanceof LVDisplayFragment);
		assertTrue(s.model.getSelectedLog().isSublog());
	}

	/** The samples of the open log's value. */
	private List<ArrayList<Integer>> boost() {
		return s.model.getSelectedLogValues().get(0).getData().stream().map(SampleData::getValue).collect(Collectors.toList());
	}

	private void tap(String... texts) {
		for (String text : texts) {
			assertTrue("no " + text + " on the screen:\n" + s.host.screenText(), s.host.tap(text));
			s.host.settle(1000);
		}
	}

	private void signIn(String user) {
		field("User name", user);
		field("Password", "secret");
		tap("Log in");
	}

	/** Types into the dialog's field and closes it with the button. */
	private void typeAndTap(String text, String button) {
		for (View v : s.host.visibleViews())
			if (v instanceof EditText) {
				((EditText) v).setText(text);
				break;
			}
		tap(button);
	}

	/** Types into the field with that hint; the screens read their fields when focus changes. */
	private void field(String hint, String text) {
		for (View v : s.host.visibleViews())
			if (v instanceof EditText && hint.contentEquals(((TextView) v).getHint())) {
				((EditText) v).setText(text);
				if (v.getOnFocusChangeListener() != null)
					v.getOnFocusChangeListener().onFocusChange(v, false);
				return;
			}
		throw new AssertionError("no field " + hint + " on the screen:\n" + s.host.screenText());
	}

	/** An account on the web stand-in, registered as the registration screen sends it; its uid. */
	private int account(String user) {
		HashMap<String, String> data = new HashMap<>();
		data.put("username", user);
		data.put("pass1", "secret");
		data.put("pass2", "secret");
		data.put("email1", user + "@example.org");
		data.put("email2", user + "@example.org");
		data.put("first_name", user);
		data.put("last_name", "Builder");
		data.put("country", "Canada");
		data.put("privacy", "YES");
		String[] reply = new String[1];
		WebDataModel.getSharedInstance().requestCommand("appRegistration", WebEvent.WEB_GOT_REGISTRATION, data, d -> reply[0] = d.getCurrentFile().getUTF8());
		for (int i = 0; i < 100 && reply[0] == null; i++)
			s.host.settle(50);
		return Integer.parseInt(reply[0].split("\\|")[1]);
	}
}
