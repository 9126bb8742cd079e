/*
 * Tests for the web screens (registration, login, password and username recovery, user settings,
 * activation, online logs, groups, friends) in an activity launched by AndroidHost. Each test gets
 * a WebBridgeServer on a fresh temporary directory, stopped after the test, and a reset
 * WebDataModel. Replies arrive asynchronously: listeners store them in one-element arrays, and
 * waitFor runs the main looper until a condition holds or 10 s pass. Helpers create accounts and
 * upload logs straight through the shared model, fill forms by field key or hint, and open screens
 * with the current screen as caller.
 */
package com.valvirex.iidcontrolbase.gui.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.FormCellView;
import com.valvirex.iidcontrolbase.data.LVSubLogData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.fault.FormScrollView;
import com.valvirex.iidcontrolbase.gui.lv.GroupEditFragment;
import com.valvirex.iidcontrolbase.gui.lv.LVOnlineLogsSelectionFragment;
import com.valvirex.iidcontrolbase.gui.lv.LVOnlineLogsUsersFragment;
import com.valvirex.iidcontrolbase.gui.lv.ManageFriendsFragment;
import com.valvirex.iidcontrolbase.gui.lv.ManageGroupsFragment;
import com.valvirex.iidcontrolbase.gui.lv.ShareSelectionFragment;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;
import com.valvirex.stubs.AndroidHost;
import com.valvirex.stubs.WebBridgeServer;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The web screens (account, activation, online logs, sharing, groups, friends) against the web server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
	private WebBridgeServer server;
	private AndroidHost host;
	private BaseActivity activity;

	@Before
	public void setUp() throws Exception {
		server = new WebBridgeServer(Files.createTempDirectory("web").toFile());
		server.start();
		host = new AndroidHost();
		activity = (BaseActivity) host.launch();
		// The shared model is reset so each test starts without a user or state left behind by an
		// earlier use.
		WebDataModel.getSharedInstance().reset();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void registrationOpensTheConfirmationScreen() {
		register("bob", "secret", "Bob");
		assertTrue(screen() instanceof WebConfirmationFragment);
		assertTrue(server.lastMail().startsWith("To bob@example.org: confirmation code"));
	}

	@Test
	public void registrationShowsTheErrorOfAnEmptyField() {
		register("bob", "secret", "");
		assertTrue(screen() instanceof WebRegistrationFragment);
		assertTrue(host.screenText().contains("Required"));
	}

	@Test
	public void confirmationCodeValidatesTheAccount() {
		register("bob", "secret", "Bob");
		String mail = server.lastMail();
		// The confirmation code is taken as the last 6 characters of the mail.
		type(activity.getString(R.string.enter_confirmation_code), mail.substring(mail.length() - 6));
		tapAndWaitFor(R.string.validate_string, R.string.code_confirmation_succeed);
	}

	/** Opens the login screen, which goes back to the current screen on success, with "bob" typed; returns that screen. */
	private BaseFragment openLoginAsBob() {
		// The screen on top is captured before the login opens. setBackOnSuccess makes a
		// successful login return there, which the callers detect by identity.
		BaseFragment caller = screen();
		WebLoginFragment login = new WebLoginFragment();
		login.setBackOnSuccess();
		open(login);
		type(activity.getString(R.string.table_placeholder_username), "bob");
		return caller;
	}

	@Test
	public void loginSignsInARegisteredUser() {
		int uid = account("bob", "secret");
		BaseFragment caller = openLoginAsBob();
		type(activity.getString(R.string.table_placeholder_pass1), "secret");
		host.tap(activity.getString(R.string.activation_login));
		waitFor(() -> screen() == caller);
		assertEquals(uid, WebDataModel.getSharedInstance().getUser().getUid());
		assertEquals("Bob", WebDataModel.getSharedInstance().getUser().getFirstName());
	}

	@Test
	public void loginSendsThePasswordStillBeingTyped() {
		int uid = account("bob", "secret");
		// Unlike type, no focus change is fired here. The login has to read the password field
		// itself while it still has the focus.
		BaseFragment caller = openLoginAsBob();
		// the password field keeps the focus while Login is tapped
		for (View v : host.visibleViews())
			if (v instanceof EditText && activity.getString(R.string.table_placeholder_pass1).contentEquals(((EditText) v).getHint())) {
				assertTrue(v.requestFocus());
				// Robolectric's activity reports its focused view only when told
				shadowOf(host.top()).setCurrentFocus(v);
				((EditText) v).setText("secret");
			}
		host.tap(activity.getString(R.string.activation_login));
		waitFor(() -> screen() == caller);
		assertEquals(uid, WebDataModel.getSharedInstance().getUser().getUid());
	}

	@Test
	public void loginWithAWrongPasswordShowsTheError() {
		account("bob", "secret");
		open(new WebLoginFragment());
		type(activity.getString(R.string.table_placeholder_username), "bob");
		type(activity.getString(R.string.table_placeholder_pass1), "wrong");
		tapAndWaitFor(R.string.activation_login, R.string.error_bad_password);
	}

	@Test
	public void forgotPasswordSetsANewPassword() {
		account("bob", "secret");
		open(new ForgotPasswordFragment());
		// The recovery screen first offers a choice. This tap picks the password path, and the
		// username field appears after it.
		host.tap(activity.getString(R.string.forgot_password_long));
		type(activity.getString(R.string.enter_username), "bob");
		host.tap(activity.getString(R.string.validate_string));
		// The screen shows the account's email once the server has answered and the code mail has
		// been sent.
		waitFor(() -> host.screenText().contains("bob@example.org"));
		String mail = server.lastMail();
		type(activity.getString(R.string.enter_new_password), "better");
		type(activity.getString(R.string.enter_new_password_confirm), "better");
		type(activity.getString(R.string.enter_confirmation_code), mail.substring(mail.length() - 6));
		tapAndWaitFor(R.string.validate_string, R.string.password_reset_success);
	}

	@Test
	public void forgotUsernameShowsTheUsername() {
		account("bob", "secret");
		open(new ForgotPasswordFragment());
		host.tap(activity.getString(R.string.forgot_username_long));
		type(activity.getString(R.string.enter_email), "bob@example.org");
		host.tap(activity.getString(R.string.validate_string));
		// The expected text is the success string followed by " bob.", the username found for that
		// address.
		waitFor(() -> host.screenText().contains(activity.getString(R.string.forgot_username_send_success) + " bob."));
	}

	@Test
	public void userSettingsSendTheChangedName() {
		register("bob", "secret", "Bob");
		open(new WebUserSettingsFragment());
		// The form's fields are filled from the server's reply after the screen opens, so the wait
		// is for the user_firstName field itself, not just for the form.
		waitFor(() -> form() != null && form().getFields().get("user_firstName") != null);
		assertEquals("Bob", form().getFields().get("user_firstName").obtainValue());
		form().getFields().get("user_firstName").setValue("Robert");
		tapAndWaitFor(R.string.validate_string, R.string.upload_success_string);
		assertEquals("Robert", WebDataModel.getSharedInstance().getUser().getFirstName());
	}

	@Test
	public void inAppActivationIsRefused() {
		OnlineActivationFragment fragment = new OnlineActivationFragment();
		HashMap<String, String> vendors = new HashMap<>();
		vendors.put("1", "Example vendor");
		// One vendor is offered, so the list has an item at position 0 to click.
		fragment.setVendors(vendors);
		open(fragment);
		for (View v : host.visibleViews())
			if (v instanceof ListView)
				((ListView) v).performItemClick(v, 0, 0);
		waitFor(() -> host.screenText().contains("Licences and activations are not available."));
		// Once the refusal is shown, the loading text must be gone: the request ended instead of
		// hanging.
		assertFalse(host.screenText().contains(activity.getString(R.string.loading)));
	}

	@Test
	public void anUploadedLogIsDownloadedUnchanged() throws Exception {
		// Besides the zip signature, the bytes include values above 0x7f, CR LF and dashes, which
		// any text conversion along the way would alter.
		byte[] zip = {'P', 'K', 3, 4, 0, (byte) 0xff, (byte) 0x80, '\r', '\n', '-', '-'};
		int id = upload(1, zip);
		WebRequestData[] reply = new WebRequestData[1];
		WebDataListener listener = data -> reply[0] = data;
		WebDataModel.getSharedInstance().downloadLogWithId(id, listener);
		waitFor(() -> reply[0] != null);
		assertEquals(WebReply.WEB_REPLY_VALID, reply[0].getResponseResult());
		// The download lands in the file named after the log id with ".zip", and must match the
		// uploaded bytes exactly.
		assertArrayEquals(zip, GlobalFunctions.openFileAsBytes(new ExtraFileData(id + ".zip", 1029).getFile()));
	}

	/** Opens the online logs' users and taps Bob's logs. */
	private void openBobsLogs() {
		open(new LVOnlineLogsUsersFragment());
		waitFor(() -> host.screenText().contains("Bob Builder"));
		// A click at flat position 1 in each expandable list opens the user's logs. The wait below
		// then requires the logs selection screen.
		for (View v : host.visibleViews())
			if (v instanceof ExpandableListView)
				((ExpandableListView) v).performItemClick(v, 1, 0);
		waitFor(() -> screen() instanceof LVOnlineLogsSelectionFragment);
	}

	@Test
	public void onlineLogsListTheUsersAndTheirLogs() throws Exception {
		int uid = account("bob", "secret");
		// Setting the uid makes the model act as bob for the requests that follow.
		WebDataModel.getSharedInstance().getUser().setUid(uid);
		upload(uid, new byte[] {'P', 'K'});
		openBobsLogs();
		assertEquals(1, CarDataModel.getSharedInstance().getCurrentVinList().getLogs().size());
		// "Drive" is the log name that upload sends.
		assertEquals("Drive", CarDataModel.getSharedInstance().getCurrentVinList().getLogs().get(0).getLogName());
	}

	@Test
	public void aSublogSavedWithoutANameStillOpensTheLogs() throws Exception {
		int uid = account("bob", "secret");
		WebDataModel.getSharedInstance().getUser().setUid(uid);
		int logId = upload(uid, new byte[] {'P', 'K'});
		// a part of the log saved online with its name left empty, as the log screen sends it
		HashMap<String, String> values = new HashMap<>();
		values.put("logId", String.valueOf(logId));
		values.put("startTime", "0");
		values.put("endTime", "10");
		values.put("name", "");
		values.put("sharingCode", "");
		WebRequestData[] reply = new WebRequestData[1];
		// The same command the log screen uses. The test waits for its reply, so the sublog exists
		// on the server before the logs are opened.
		WebDataModel.getSharedInstance().requestCommand("sublogUpload", WebEvent.WEB_GOT_REGISTRATION, values, d -> reply[0] = d);
		waitFor(() -> reply[0] != null);
		openBobsLogs();
		assertEquals(1, CarDataModel.getSharedInstance().getCurrentVinList().getSublogs().size());
	}

	/** Signed in as bob, opens a new group's edit screen from the sharing screen. */
	private void openNewGroup() {
		// The new account's uid becomes the model's user, so the group screens act as bob.
		WebDataModel.getSharedInstance().getUser().setUid(account("bob", "secret"));
		ShareSelectionFragment sharing = new ShareSelectionFragment();
		sharing.setSharingMode(15);
		open(sharing);
		// Clicks every button with that label, since the same text may also appear outside a
		// button.
		pressButton(R.string.manage_groups);
		waitFor(() -> screen() instanceof ManageGroupsFragment);
		host.tap(activity.getString(R.string.create_string));
		waitFor(() -> screen() instanceof GroupEditFragment);
	}

	@Test
	public void aNewGroupIsListed() {
		openNewGroup();
		type(activity.getString(R.string.table_placeholder_name), "Team");
		host.tap(activity.getString(R.string.submit_string));
		waitFor(() -> screen() instanceof ManageGroupsFragment && host.screenText().contains("Team"));
	}

	@Test
	public void aGroupNameStillBeingTypedIsSubmitted() {
		openNewGroup();
		// the name is typed and Submit tapped straight away: the field still has the focus
		for (View v : host.visibleViews()) {
			if (v instanceof EditText && activity.getString(R.string.table_placeholder_name).contentEquals(((TextView) v).getHint())) {
				assertTrue(v.requestFocus());
				((EditText) v).setText("Crew");
			}
		}
		host.tap(activity.getString(R.string.submit_string));
		waitFor(() -> screen() instanceof ManageGroupsFragment && host.screenText().contains("Crew"));
	}

	@Test
	public void aFriendIsAddedByName() {
		// ann is registered first so that bob can find her by name.
		account("ann", "secret");
		WebDataModel.getSharedInstance().getUser().setUid(account("bob", "secret"));
		ShareSelectionFragment sharing = new ShareSelectionFragment();
		sharing.setSharingMode(15);
		sharing.setShareFilter("ownerFiltered");
		open(sharing);
		pressButton(R.string.manage_friends);
		waitFor(() -> screen() instanceof ManageFriendsFragment);
		type(activity.getString(R.string.member_add_field), "ann");
		tapAndWaitFor(R.string.validate_string, R.string.add_friend_string);
		waitFor(() -> host.screenText().contains("Ann Builder"));
	}

	@Test
	public void aQueuedSublogUploadKeepsTheServersId() {
		LVSubLogData sublog = new LVSubLogData();
		CarDataModel.getSharedInstance().getSavedSublogs().add(sublog);
		HashMap<String, String> values = new HashMap<>();
		values.put("logId", "7");
		values.put("name", "Lap");
		// The request carries the sublog itself and no listener. It is written to the pending file
		// at once, which the next line checks before the reply arrives.
		WebDataModel.getSharedInstance().requestCommand("sublogUpload", WebEvent.WEB_GOT_REGISTRATION, sublog, values, null);
		assertEquals(1, GlobalFunctions.openFileAsSerializableArray(new ExtraFileData("pendingAsyncRequests.plist").getFile(), new WebAsyncRequest()).size());
		// The sublog's id stays -1 until the reply sets it. The first sublog on a fresh server
		// gets id 1, and the request then leaves the pending file.
		waitFor(() -> sublog.getID() != -1);
		assertEquals(1, sublog.getID());
		assertEquals(0, GlobalFunctions.openFileAsSerializableArray(new ExtraFileData("pendingAsyncRequests.plist").getFile(), new WebAsyncRequest()).size());
	}

	/** Sends a log zip as the app's log upload does; returns the log's new id. */
	private int upload(int uid, byte[] zip) throws Exception {
		ExtraFileData logFile = new ExtraFileData("upload.zip", "");
		Files.write(logFile.getFile().toPath(), zip);
		HashMap<String, String> values = new HashMap<>();
		values.put("command", "cloudLogUpload");
		values.put("uid", String.valueOf(uid));
		values.put("time", "1700000000");
		values.put("duration", "60");
		values.put("vin", "SALGA2FE8HA123456");
		values.put("logName", "Drive");
		WebRequestData[] reply = new WebRequestData[1];
		WebDataModel.getSharedInstance().sendFile(logFile, values, "cloudLogUpload", data -> reply[0] = data);
		waitFor(() -> reply[0] != null);
		// The reply's body is the new log id as UTF-8 text.
		return Integer.parseInt(reply[0].getCurrentFile().getUTF8());
	}

	/** Fills the registration form (an empty first name is left out) and sends it. */
	private void register(String username, String password, String firstName) {
		open(new WebRegistrationFragment());
		HashMap<String, FormCellView> fields = form().getFields();
		fields.get("username").setValue(username);
		fields.get("pass1").setValue(password);
		fields.get("pass2").setValue(password);
		fields.get("email1").setValue(username + "@example.org");
		fields.get("email2").setValue(username + "@example.org");
		fields.get("first_name").setValue(firstName);
		fields.get("last_name").setValue("Builder");
		fields.get("country").setValue("Canada");
		fields.get("privacy").setValue("YES");
		BaseFragment registration = screen();
		host.tap(activity.getString(R.string.activation_register));
		// Stops waiting on whichever comes first: a new screen after success, or the "Required"
		// error that keeps the form open.
		waitFor(() -> screen() != registration || host.screenText().contains("Required"));
	}

	/** The screen on top: on a phone each screen has its own activity. */
	private BaseFragment screen() {
		// Each screen sits in its own activity, so the left fragment of the top activity is the
		// current screen.
		return ((BaseActivity) host.top()).getLeftFragment();
	}

	/** Registers an account through the app's model, as the registration screen does; returns its uid. */
	private int account(String username, String password) {
		HashMap<String, String> data = new HashMap<>();
		data.put("username", username);
		data.put("pass1", password);
		data.put("pass2", password);
		data.put("email1", username + "@example.org");
		data.put("email2", username + "@example.org");
		// The first name is the username with its first letter in upper case: "bob" gives "Bob",
		// "ann" gives "Ann".
		data.put("first_name", username.substring(0, 1).toUpperCase() + username.substring(1));
		data.put("last_name", "Builder");
		data.put("country", "Canada");
		data.put("privacy", "YES");
		WebRequestData[] reply = new WebRequestData[1];
		WebDataModel.getSharedInstance().requestCommand("appRegistration", WebEvent.WEB_GOT_REGISTRATION, data, d -> reply[0] = d);
		waitFor(() -> reply[0] != null);
		// The reply text is split at "|", and its second piece is parsed as the uid.
		return Integer.parseInt(reply[0].getCurrentFile().getUTF8().split("\\|")[1]);
	}

	private void open(BaseFragment fragment) {
		// The current top screen becomes the caller, and the return destination is the left side,
		// so the screens can go back to where they were opened from.
		fragment.setCaller(screen());
		fragment.setReturnDestination(BaseDestination.LEFT);
		activity.switchFragment(fragment, BaseDestination.LEFT, BaseDirection.FORWARD);
		host.settle(1000);
	}

	private FormScrollView form() {
		for (View v : host.visibleViews())
			if (v instanceof FormScrollView)
				return (FormScrollView) v;
		// Returning null rather than failing lets waitFor poll until the form has appeared.
		return null;
	}

	/** Types into the field with that hint; the screens read their fields when focus changes. */
	private void type(String hint, String text) {
		for (View v : host.visibleViews()) {
			if (v instanceof EditText && hint.contentEquals(((TextView) v).getHint())) {
				((EditText) v).setText(text);
				// Setting the text alone is not read by the screens, so leaving the field is
				// simulated by calling its focus listener with false. Fields with no listener just
				// get the text.
				if (v.getOnFocusChangeListener() != null)
					v.getOnFocusChangeListener().onFocusChange(v, false);
				return;
			}
		}
		// The error carries the screen text, so a missing hint shows what the screen held.
		throw new AssertionError("no field " + hint + " on the screen:\n" + host.screenText());
	}

	/** Presses the button with that text (the screen may show the same text elsewhere too). */
	private void pressButton(int text) {
		for (View v : host.visibleViews())
			if (v instanceof Button && ((Button) v).getText().toString().equals(activity.getString(text)))
				v.performClick();
	}

	private void tapAndWaitFor(int button, int text) {
		tapAndWaitFor(activity.getString(button), activity.getString(text));
	}

	private void tapAndWaitFor(String button, String text) {
		// tap returns false when no control with that text is on screen, so a missing button fails
		// here instead of timing out in waitFor.
		assertTrue("no " + button + " on the screen", host.tap(button));
		waitFor(() -> host.screenText().contains(text));
	}

	/** Lets the main looper run while the stand-in answers, until the condition holds (10 s at most). */
	private void waitFor(BooleanSupplier condition) {
		// The deadline is 10 s of wall time. The condition is checked first, so one that already
		// holds returns without settling.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out; the screen shows:\n" + host.screenText());
			host.settle(50);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
