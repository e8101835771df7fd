package com.zallatia.device;

import static com.zallatia.device.TestSupport.connectUsb;
import static com.zallatia.device.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zallatia.device.ReaderInfo.DEVICE_TYPE;
import com.zallatia.stubs.StandInKeyServer;
import com.zallatia.stubs.StandInReader;
import com.zallatia.stubs.StandInUsb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Remote key injection over USB against the stand-in key server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInUsb.class)
public class RemoteKeyInjectionJobTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private final RecordingListener app = new RecordingListener();
	private final StandInKeyServer server = new StandInKeyServer();
	private IDT_Device dev;
	private StandInReader reader;

	@After
	public void tearDown() {
		TestSupport.tearDown(dev);
		server.stop();
	}

	private void connect(DEVICE_TYPE type, int pid) throws Exception {
		dev = new IDT_Device(app, ctx);
		dev.device_setRKI_URL(server.start());
		dev.device_setSymmetric_RKI_URL(server.srkiUrl());
		reader = new StandInReader(type);
		connectUsb(dev, app, reader, type, pid, 15000);
	}

	/** Makes the connectivity manager report a connected (or no) network. */
	private void online(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network reads as offline.
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Runs one injection and waits for its outcome. */
	private void runRki() {
		// Success and failure reports are counted together, so the wait ends on whichever comes
		// first.
		int before = app.rki.size() + app.timeouts.size();
		assertEquals(0, dev.device_startRKI());
		waitFor(() -> app.rki.size() + app.timeouts.size() > before, 15000);
	}

	/** The KSN the reader reports now (IDG 81 0B). */
	private String readerKsn() {
		byte[] r = reader.answer(Common.grsiP2Command((byte) 0x81, (byte) 0x0B, new byte[0]));
		return Common.getHexStringFromBytes(Arrays.copyOfRange(r, 14, r.length - 2));
	}

	/** The key-injection commands (7A step …) the reader received, by step. */
	private List<Integer> injectedSteps() {
		List<Integer> steps = new ArrayList<Integer>();
		// The scan holds the list's lock, so adds that take the same lock wait until it ends.
		synchronized (reader.commands) {
			for (byte[] c : reader.commands) {
				for (int i = 0; i + 4 < c.length; i++) {
					// A command counts if byte i is 02 and byte i+3 is 7A. The byte after the 7A
					// is the step, and only the first match in each command is taken.
					if (c[i] == 0x02 && c[i + 3] == 0x7A) {
						steps.add((int) c[i + 4]);
						break;
					}
				}
			}
		}
		return steps;
	}

	@Test
	public void rkiInjectsTheServersKeysAndReportsTheReadersKsn() throws Exception {
		connect(DEVICE_TYPE.DEVICE_VP3300_USB, 0x3530);
		String oldKsn = readerKsn();
		// the mistake: no network
		online(false);
		// With no network the start is refused at once with 0x0105.
		assertEquals(0x0105, dev.device_startRKI());

		online(true);
		runRki();
		assertEquals(Collections.emptyList(), app.timeouts);
		assertEquals(Arrays.asList(1, 2, 3), injectedSteps());
		String ksn = readerKsn();
		// 20 hex characters make a 10-byte KSN, and it must differ from the one read before the
		// injection.
		assertEquals(20, ksn.length());
		assertNotEquals(oldKsn, ksn);
		assertEquals(Collections.singletonList(ksn), app.rki);
	}

	@Test
	public void kioskIIIRunsTheSymmetricPostFlow() throws Exception {
		connect(DEVICE_TYPE.DEVICE_KIOSK_III, 0x3710);
		String oldKsn = readerKsn();
		online(true);
		runRki();
		assertEquals(Collections.emptyList(), app.timeouts);
		// This flow reports 00 to the listener rather than the KSN.
		assertEquals(Collections.singletonList("00"), app.rki);
		// the reader took the server's bytes through 90/23 and 90/24
		assertNotEquals(oldKsn, readerKsn());
	}

	@Test
	public void refusedStepsReportTheirTimeoutCodes() throws Exception {
		connect(DEVICE_TYPE.DEVICE_VP3300_USB, 0x3530);
		online(true);
		String[] steps = { "step3", "step1", "authorize" };
		int[] codes = { 260, 259, 258 };
		// Each round tells the server to refuse one more step, then checks the code carried by
		// that round's new timeout.
		for (int i = 0; i < steps.length; i++) {
			server.refuse(steps[i]);
			runRki();
			assertEquals(Integer.valueOf(codes[i]), app.timeouts.get(i));
		}
		// No round reported a completed injection.
		assertEquals(Collections.emptyList(), app.rki);
	}
}
