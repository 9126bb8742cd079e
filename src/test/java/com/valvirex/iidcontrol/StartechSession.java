package com.valvirex.iidcontrol;

import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.stubs.AndroidHost;
import com.valvirex.stubs.ToolStandIn;

/** The app started from its launcher, with the tool stand-in in range and the host's chooser picking it. */
class StartechSession {

	final ToolStandIn tool = new ToolStandIn("Startech LM 01", "00:11:22:33:44:55");
	final AndroidHost host = new AndroidHost();
	/** How many times the system's chooser picked the tool. */
	int chooserPicks;

	StartechSession() throws Exception {
		host.addSystemPart(activity -> chooserPicks += tool.choose(activity) ? 1 : 0);
		host.launch();
	}

	/** The start button: the chooser finds the tool, the app connects and checks it. */
	StartechSession connect() {
		host.tap("startech_start_button");
		host.settle(3000);
		return this;
	}

	BaseFragment screen() {
		return ((BaseActivity) host.top()).getLeftFragment();
	}

	String text() {
		return host.screenText();
	}
}
