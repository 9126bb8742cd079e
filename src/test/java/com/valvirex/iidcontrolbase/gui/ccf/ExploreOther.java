package com.valvirex.iidcontrolbase.gui.ccf;

import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.FaultData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.xml.EcuValuesXMLParser;
import com.valvirex.iidcontrolbase.xml.GapXMLParser;
import com.valvirex.stubs.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExploreOther {
	static final String ECUS = "<ecus><ecu><id>0</id><net>2</net><ivsname>BCM</ivsname><name>Body</name><ecuid>1</ecuid></ecu></ecus>";
	static final String VALUES = "<ecus><ecu id=\"0\"><ios><value><vname>Horn</vname><vmin>0</vmin><vmax>1</vmax><perma>AAEAAQAAAP8AAAAAAAAAAA==</perma></value></ios>"
		+ "<ccfs><value><vname>Alarm</vname><perma>AAEAAgAAAP8AAAAAAAAAAA==</perma><states><state><sname>Off</sname><minv>0</minv><maxv>0</maxv></state><state><sname>On</sname><minv>1</minv><maxv>1</maxv></state></states></value></ccfs></ecu></ecus>";

	@Test
	public void explore() throws Exception {
		AndroidHost host = new AndroidHost();
		BaseActivity activity = (BaseActivity) host.launch();
		com.valvirex.stubs.ToolStandIn tool = new com.valvirex.stubs.ToolStandIn("Startech LM 01", "00:11:22:33:44:55");
		com.valvirex.iidcontrolbase.model.BluetoothControlModel bt = com.valvirex.iidcontrolbase.model.BluetoothControlModel.getSharedInstance();
		bt.addDevice(tool.device);
		bt.connectToFoundDevices();
		host.settle(2000);
		bt.selectDeviceForConnection(bt.getCurrentlyUsedDevice());
		host.settle(1000);
		System.out.println("connected: " + ((BaseActivity) host.top()).getLeftFragment() + " " + tool.received);
		CarDataModel car = CarDataModel.getSharedInstance();
		GapXMLParser.createParser("ecu").parseXML(ECUS);
		EcuValuesXMLParser p = (EcuValuesXMLParser) GapXMLParser.createParser("LV_IO");
		p.setEcuMode(0);
		System.out.println("values " + p.parseXML(VALUES));
		EcuData ecu = car.getEcus().get(0);
		ecu.setFitted(true);
		car.addFaultToEcu(new FaultData("P0123 Throttle (2C)", ecu.getEcuNetwork()), ecu);
		car.setDirtyFlags(255);
		String[] names = {"gui.ccf.CCFMainFragment", "gui.ccf.CCFEcuFragment", "gui.io.IOEcuFragment", "gui.fault.FaultFragment",
			"gui.reflash.ReflashEcuInfoFragment", "gui.reflash.ReflashLiveReflashesFragment", "gui.suspension.SuspensionFragment",
			"gui.updater.UpdaterFragment", "sms.SMSMainFragment", "sms.SMSSearchFragment", "gui.IntegratedFragment", "gui.task.TaskFragment"};
		for (String n : names) {
			try {
				BaseFragment f = (BaseFragment) Class.forName("com.valvirex.iidcontrolbase." + n).getConstructor().newInstance();
				((BaseActivity) host.top()).switchFragment(f, BaseDestination.LEFT, BaseDirection.FORWARD);
				host.settle(800);
				System.out.println("=== " + n + " top=" + ((BaseActivity) host.top()).getLeftFragment());
				System.out.println(host.screenText() + "\nreceived " + tool.received);
				tool.received.clear();
			} catch (Throwable t) {
				System.out.println("=== " + n + " FAILED");
				t.printStackTrace(System.out);
			}
		}
	}
}
