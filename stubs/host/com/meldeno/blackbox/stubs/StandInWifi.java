/*
 * Stand-in for the phone's Wi-Fi radio (android.net.wifi.WifiManager) and the air between it and
 * the camera's access point, neither of which this machine has. A Robolectric shadow: a scan finds
 * one network per running StandInCamera (its SSID), and joining a network works only with that
 * camera's current Wi-Fi key (its live state, so a key changed through wifi.cgi is the one asked
 * for). Results come as the broadcasts a phone sends (protocol.md §8.3), to the application.
 *
 * Register:  @Config(shadows = StandInWifi.class)     Reach it:  StandInWifi.get()
 * Switched on, it scans by itself. Events (join, drop, scan, Wi-Fi on/off) run in order on the
 * main looper; each one's broadcasts are delivered before the next event runs, so idle the main
 * looper to see them.
 */
package com.meldeno.blackbox.stubs;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class StandInWifi extends ShadowWifiManager {

	private static final int RSSI = -45, FREQUENCY = 2437; // channel 6, like the camera

	private final ArrayDeque<Runnable> events = new ArrayDeque<>();
	private boolean eventsRunning = false;
	private boolean joined = false;
	private int lastNetId = -1; // network last joined, for reassociate()

	/** The shadow of the application's WifiManager (the one the app uses). */
	public static StandInWifi get() {
		return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE));
	}

	/** Whether the radio is joined to a network now. */
	public synchronized boolean isJoined() {
		return joined;
	}

	@Implementation
	protected boolean startScan() {
		if (!isWifiEnabled()) {
			return false;
		}
		post(() -> {
			List<ScanResult> results = new ArrayList<>();
			for (StandInCamera cam : StandInCamera.RUNNING) {
				results.add(ShadowScanResult.newInstance(cam.getSsid(), bssid(cam.getSsid()), "[WEP][ESS]", RSSI, FREQUENCY));
			}
			setScanResults(results);
			send(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
		});
		return true;
	}

	@Implementation
	protected boolean enableNetwork(int netId, boolean attemptConnect) {
		boolean ret = super.enableNetwork(netId, attemptConnect);
		if (attemptConnect) {
			post(() -> join(netId));
		}
		return ret;
	}

	@Implementation
	protected boolean setWifiEnabled(boolean enabled) {
		boolean changed = (isWifiEnabled() != enabled);
		super.setWifiEnabled(enabled);
		if (changed) {
			post(() -> {
				if (!enabled) {
					drop(false);
				}
				send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
						.putExtra(WifiManager.EXTRA_WIFI_STATE, enabled ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED)
						.putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, enabled ? WifiManager.WIFI_STATE_DISABLED : WifiManager.WIFI_STATE_ENABLED));
			});
			if (enabled) {
				startScan(); // a phone scans by itself when its Wi-Fi comes on
			}
		}
		return true;
	}

	@Implementation
	protected boolean disconnect() {
		post(() -> drop(false));
		return true;
	}

	@Implementation
	protected boolean reassociate() {
		int netId;
		synchronized (this) {
			netId = lastNetId;
		}
		if (netId < 0 || !isWifiEnabled() || getWifiConfiguration(netId) == null) {
			return false;
		}
		post(() -> join(netId));
		return true;
	}

	/** Joins the network if a running camera has its SSID and the key is the camera's current one. */
	private void join(int netId) {
		WifiConfiguration conf = getWifiConfiguration(netId);
		StandInCamera cam = (conf == null || !isWifiEnabled()) ? null : StandInCamera.find(unquote(conf.SSID));
		if (cam == null) {
			return; // no such network in range: nothing joins
		}
		String key = (conf.wepKeys != null && conf.wepKeys[0] != null) ? conf.wepKeys[0] : unquote(conf.preSharedKey);
		if (!cam.getWifiKey().equals(key)) {
			drop(true);
			return;
		}
		WifiInfo info = ShadowWifiInfo.newInstance();
		ShadowWifiInfo s = Shadow.extract(info);
		s.setSSID(cam.getSsid());
		s.setBSSID(bssid(cam.getSsid()));
		s.setNetworkId(netId);
		s.setRssi(RSSI);
		s.setLinkSpeed(54);
		s.setFrequency(FREQUENCY);
		s.setInetAddress(InetAddress.getLoopbackAddress());
		s.setSupplicantState(SupplicantState.COMPLETED);
		setConnectionInfo(info);
		synchronized (this) {
			joined = true;
			lastNetId = netId;
		}
		NetworkInfo ni = setNetworkInfo(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
		send(supplicant(SupplicantState.COMPLETED));
		send(connectivity(ni));
		send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, ni)
				.putExtra(WifiManager.EXTRA_BSSID, info.getBSSID()).putExtra(WifiManager.EXTRA_WIFI_INFO, info));
	}

	/**
	 * Leaves the network: after a failed handshake (wrong key: FOUR_WAY_HANDSHAKE, then
	 * DISCONNECTED with an authentication error), or because the app or the radio dropped it.
	 */
	private void drop(boolean authFailed) {
		synchronized (this) {
			if (!authFailed && !joined) {
				return; // nothing to drop
			}
			joined = false;
		}
		if (authFailed) {
			send(supplicant(SupplicantState.FOUR_WAY_HANDSHAKE));
		}
		WifiInfo info = ShadowWifiInfo.newInstance();
		((ShadowWifiInfo) Shadow.extract(info)).setSupplicantState(SupplicantState.DISCONNECTED);
		setConnectionInfo(info);
		NetworkInfo ni = setNetworkInfo(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
		Intent sup = supplicant(SupplicantState.DISCONNECTED);
		if (authFailed) {
			sup.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING)
					.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR_REASON, WifiManager.ERROR_AUTH_FAILURE_WRONG_PSWD);
		}
		send(sup);
		send(connectivity(ni).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, ni));
	}

	/** ConnectivityManager.getNetworkInfo(TYPE_WIFI), as the app's receiver reads it. */
	private static NetworkInfo setNetworkInfo(NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
		NetworkInfo ni = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state);
		ShadowConnectivityManager cm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ni);
		return ni;
	}

	private static Intent supplicant(SupplicantState state) {
		return new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) state);
	}

	@SuppressWarnings("deprecation")
	private static Intent connectivity(NetworkInfo ni) {
		return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ni)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI);
	}

	private static void send(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}

	/**
	 * Queues an event for the main looper. Robolectric posts each broadcast's delivery to the main
	 * looper, so the next event is posted behind them: receivers read the state of their own event.
	 */
	private void post(Runnable event) {
		synchronized (this) {
			events.add(event);
			if (eventsRunning) {
				return;
			}
			eventsRunning = true;
		}
		new Handler(Looper.getMainLooper()).post(this::nextEvent);
	}

	private void nextEvent() {
		Runnable event;
		synchronized (this) {
			event = events.poll();
			if (event == null) {
				eventsRunning = false;
				return;
			}
		}
		try {
			event.run();
		} finally {
			new Handler(Looper.getMainLooper()).post(this::nextEvent);
		}
	}

	/** A locally administered BSSID made from the SSID. */
	private static String bssid(String ssid) {
		int h = ssid.hashCode();
		return String.format("02:1b:%02x:%02x:%02x:%02x", (h >>> 24) & 0xff, (h >>> 16) & 0xff, (h >>> 8) & 0xff, h & 0xff);
	}

	private static String unquote(String s) {
		return (s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) ? s.substring(1, s.length() - 1) : s;
	}
}
