/*
 * Stand-in for the Android system's activity host, for Robolectric runs (the start runner and the tests):
 * it launches the manifest's launcher activity, brings up each activity the app starts, drops those that
 * finish, lets the system parts it is given (a chooser...) act, and lets the main looper and the app's threads run. Not part of the app.
 */
package com.valvirex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

public class AndroidHost {

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

	private final List<Consumer<Activity>> systemParts = new ArrayList<>();

	/** The intents the app started for other apps (a mail app, a chooser...), which this host does not bring up. */
	public final List<Intent> othersStarted = new ArrayList<>();

	/** A part of the system (a chooser, a mail app...) that looks at the top activity at each step. */
	public void addSystemPart(Consumer<Activity> part) {
		systemParts.add(part);
	}

	/**
	 * What the phone's system holds before the app's process starts (Robolectric runs it before each application,
	 * as META-INF/services names it): a default notification sound of one second, which a ringtone plays.
	 */
	public static class PhoneSystem implements TestEnvironmentLifecyclePlugin {
		@Override
		public void onSetupApplicationState() {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Settings.System.DEFAULT_NOTIFICATION_URI.toString()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
	}

	/** The person has allowed the manifest's permissions, location and the ringer are on; then the launcher activity starts. */
	public Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
		// the ringer is on, at half its volume
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_RING, audio.getStreamMaxVolume(AudioManager.STREAM_RING) / 2, 0);
		bindServices();
		// a phone's display draws at 60 Hz
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		start(intent);
		settle(500);
		return top();
	}

	/** As the system does on bindService: creates each service of the manifest and hands over its binder. */
	@SuppressWarnings("unchecked")
	private void bindServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
		for (ServiceInfo si : info.services == null ? new ServiceInfo[0] : info.services) {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(si.name);
			Intent intent = new Intent(app, cls);
			Service service = Robolectric.buildService(cls, intent).create().get();
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
					new ComponentName(app, cls), service.onBind(intent));
		}
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		if (!stack.isEmpty()) {
			stack.get(stack.size() - 1).pause().stop();
		}
		// frames don't move the clock while the activity comes up (with native graphics they keep coming, and a 0 ms timer
		// would then run forever inside setup's idle); settle moves it
		ShadowChoreographer.setPaused(true);
		stack.add(Robolectric.buildActivity(cls, intent).setup());
		ShadowChoreographer.setPaused(false);
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/**
	 * Runs the main looper for ms of its clock. As on a phone, where each task takes some time, a task
	 * that keeps reposting itself at once (a 0 ms timer) lets the clock move on, a millisecond for each
	 * task run at the same time as the one before, instead of holding it still.
	 */
	private static void runFor(long ms) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = SystemClock.uptimeMillis() + ms;
		long last = -1;
		while (SystemClock.uptimeMillis() < end && (!looper.isIdle() || (!looper.getNextScheduledTaskTime().isZero() && looper.getNextScheduledTaskTime().toMillis() <= end))) {
			looper.runOneTask();
			if (SystemClock.uptimeMillis() == last) {
				ShadowSystemClock.advanceBy(Duration.ofMillis(1));
			}
			last = SystemClock.uptimeMillis();
		}
		if (SystemClock.uptimeMillis() < end) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()));
		}
	}

	/** Runs the app for about ms milliseconds of its clock, following the activities it starts and finishes. */
	public void settle(long ms) {
		for (long t = 0; t < ms; t += 50) {
			runFor(50);
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			while (next != null) {
				if (next.getComponent() != null && next.getComponent().getPackageName()
						.equals(RuntimeEnvironment.getApplication().getPackageName())) {
					try {
						start(next);
					} catch (ClassNotFoundException e) {
						throw new IllegalStateException(e);
					}
				} else {
					othersStarted.add(next);
				}
				next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			for (Consumer<Activity> part : systemParts) {
				if (top() != null) {
					part.accept(top());
				}
			}
			// the top one that finishes is paused; the first one below that stays is resumed (not one finishing too)
			List<ActivityController<? extends Activity>> gone = new ArrayList<>();
			boolean topGone = !stack.isEmpty() && top().isFinishing();
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().isFinishing()) {
					if (gone.isEmpty() && topGone) {
						stack.get(i).pause();
					}
					gone.add(stack.remove(i));
				}
			}
			if (topGone && !stack.isEmpty()) {
				stack.get(stack.size() - 1).restart().resume();
			}
			for (ActivityController<? extends Activity> c : gone) {
				c.stop().destroy();
			}
		}
	}

	/** The back key: closes the dialog on top, or goes to the top activity. */
	public void back() {
		List<Dialog> ds = dialogs();
		if (!ds.isEmpty()) {
			ds.get(ds.size() - 1).onBackPressed();
		} else if (top() != null) {
			top().onBackPressed();
		}
		settle(500);
	}

	/** Runs the app until the screen shows the text, for at most ms milliseconds; whether it showed. */
	public boolean waitFor(String text, long ms) {
		for (long t = 0; t < ms; t += 50) {
			if (screenText().contains(text)) {
				return true;
			}
			settle(50);
		}
		return screenText().contains(text);
	}

	/** The dialogs showing now, latest last. */
	public static List<Dialog> dialogs() {
		List<Dialog> shown = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			Context c = d.getContext();
			while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) {
				c = ((android.content.ContextWrapper) c).getBaseContext();
			}
			// the system takes away the windows of an activity that is destroyed
			if (d.isShowing() && !(c instanceof Activity && ((Activity) c).isDestroyed())) {
				shown.add(d);
			}
		}
		return shown;
	}

	/** The views on the screen, dialogs first (they are on top), then the top activity. */
	public List<View> visibleViews() {
		List<View> views = new ArrayList<>();
		List<Dialog> ds = dialogs();
		for (int i = ds.size() - 1; i >= 0; i--) {
			collect(ds.get(i).getWindow().getDecorView(), views);
		}
		if (top() != null) {
			collect(top().getWindow().getDecorView(), views);
		}
		return views;
	}

	private static void collect(View v, List<View> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		out.add(v);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			// a frame stacks its children: the last one (an in-window HUD...) is on top, so it comes first
			boolean stacked = g instanceof android.widget.FrameLayout;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(stacked ? g.getChildCount() - 1 - i : i), out);
			}
		}
	}

	/** What a person reads on a view: its text, or for a picture button the name of its picture. */
	public static String label(View v) {
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			return ((TextView) v).getText().toString().trim();
		}
		if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
			String name = drawableName(((ImageView) v).getDrawable());
			return name == null ? null : "[" + name + "]";
		}
		if (v.isClickable() && v.getBackground() != null) {
			String name = drawableName(v.getBackground());
			return name == null ? null : "[" + name + "]";
		}
		return null;
	}

	private static String drawableName(Drawable d) {
		int id = shadowOf(d).getCreatedFromResId();
		return id <= 0 ? null : RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
	}

	/** Taps the first view showing the given text (or one line of it, or its picture name); false when none shows. */
	public boolean tap(String text) {
		return touch(text, false);
	}

	/** Presses and holds the first view showing the given text; false when none shows. */
	public boolean longPress(String text) {
		return touch(text, true);
	}

	private boolean touch(String text, boolean hold) {
		for (View v : visibleViews()) {
			String l = label(v);
			if (l != null && (l.equalsIgnoreCase("[" + text + "]") || Arrays.asList(l.split("\n")).stream().anyMatch(text::equalsIgnoreCase))) {
				View target = v;
				while (!target.isClickable() && target.getParent() instanceof View && !(target.getParent() instanceof AdapterView)) {
					target = (View) target.getParent();
				}
				if (!target.isClickable() && target.getParent() instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) target.getParent();
					int position = list.getPositionForView(target);
					list.performItemClick(target, position, list.getItemIdAtPosition(position));
				} else if (hold) {
					target.performLongClick();
				} else {
					target.performClick();
				}
				settle(1000);
				return true;
			}
		}
		return false;
	}

	/** The texts on the screen, one a line. */
	public String screenText() {
		StringBuilder sb = new StringBuilder();
		for (View v : visibleViews()) {
			String l = label(v);
			if (l != null && !l.isEmpty()) {
				sb.append(l).append('\n');
			}
		}
		return sb.toString();
	}
}
