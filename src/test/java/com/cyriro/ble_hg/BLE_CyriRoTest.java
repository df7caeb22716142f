/*
 * Drives the BLE_CyriRo plugin on Robolectric against a Radio and a Robot, checking what reaches
 * the game and what the robot was written. setUp enables the LE feature and the adapter before it
 * builds the plugin and gives it the context. scan() and connect() then chain initialize,
 * setWantedDeviceName, the scan, an advertisement and connectToPeripheral in that order. Messages
 * to the game are log entries under UnityPlayer.TAG of the form "BluetoothLEReceiver.method:
 * text", and received() parses them. idle() runs the main looper so that queued GATT callbacks and
 * broadcasts land. Fields such as mScanning and mBluetoothDisallowed are read or set directly.
 */
package com.cyriro.ble_hg;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.Radio;
import standin.Robot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BLE_CyriRoTest {

  static final String SERVICE = "77ae0001-719e-b8be-e611-dc493e2e5058";
  static final String TELEMETRY = "77ae0003-719e-b8be-e611-dc493e2e5058";
  static final String COMMAND = "77ae0002-719e-b8be-e611-dc493e2e5058";
  static final String ADDRESS = "00:11:22:33:44:55";

  Application app;
  BluetoothAdapter adapter;
  Radio radio;
  Robot robot;
  BLE_CyriRo ble;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    shadowOf(adapter).setEnabled(true);
    radio = new Radio(app);
    // The last three strings are what the model, firmware and hardware revision reads return. The
    // robot advertises as CyriRo_HC regardless.
    robot = new Robot(radio, ADDRESS, "HC-1", "2.4.0", "rev B");
    new BLE_CyriRo();
    ble = BLE_CyriRo.instance();
    ble.setContext(app);
  }

  /** What the game's "BluetoothLEReceiver" object received through one method. */
  List<String> received(String method) {
    List<String> texts = new ArrayList<>();
    String prefix = "BluetoothLEReceiver." + method + ": ";
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
      // Only messages sent through the given method are kept, with the prefix cut off, in the
      // order they were logged.
      if (item.msg.startsWith(prefix)) {
        texts.add(item.msg.substring(prefix.length()));
      }
    }
    return texts;
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  void scan(String wanted) {
    ble.initialize(true, false);
    ble.setWantedDeviceName(wanted);
    ble.scanForPeripheralsWithServices(SERVICE);
  }

  void connect() {
    scan("CyriRo_HC");
    // -40 is echoed as the last field of the DiscoveredPeripheral message.
    robot.advertise(-40);
    ble.connectToPeripheral("CyriRo_HC");
    // Without idle() the connection callbacks stay queued and no ConnectedPeripheral message
    // exists yet.
    idle();
  }

  @Test
  public void initializeReportsTheAdapterStateAndItsChanges() {
    ble.initialize(true, false);
    assertEquals(Arrays.asList("StatePoweredOn", "Initialized"), received("OnBluetoothMessage"));

    // The adapter change arrives as a broadcast delivered on the main looper, hence the idle()
    // before the check. STATE_ON reports StatePoweredOn and Initialized again.
    app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
    app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
    idle();
    ble.deinitialize();
    assertEquals(Arrays.asList("StatePoweredOn", "Initialized", "StatePoweredOff", "StatePoweredOn",
        "Initialized", "DeInitialized"), received("OnBluetoothMessage"));
  }

  @Test
  public void initializeWithTheAdapterOffOrOutsideCentralModeSendsNoPowerOn() {
    // Neither call with a true second argument sends anything; only initialize(true, false)
    // reports power-on.
    ble.initialize(false, true);
    ble.initialize(true, true);
    assertEquals(new ArrayList<String>(), received("OnBluetoothMessage"));

    shadowOf(adapter).setEnabled(false);
    ble.initialize(true, false);
    assertEquals(Arrays.asList("StatePoweredOff"), received("OnBluetoothMessage"));
  }

  @Test
  public void scanTakesTheFirstDeviceWhoseNameStartsWithAWantedPrefix() {
    Robot other = new Robot(radio, "00:11:22:33:44:66", "HC-1", "2.4.0", "rev B");
    // Names separated by | are each tried as a prefix, and CyriRo_HC matches the second.
    scan("Pen|CyriRo_HC");
    robot.advertise(-40);
    // The stronger second robot is never reported: the first match stops the scan and removes its
    // callback. subList(2, 3) skips the two messages from initialize.
    other.advertise(-30);
    assertEquals(Arrays.asList("DiscoveredPeripheral~0~" + ADDRESS + "~CyriRo_HC~-40"),
        received("OnBluetoothMessage").subList(2, 3));
    assertFalse(ble.mScanning);
    assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
  }

  @Test
  public void scanIgnoresNamesThatMatchNoPrefixAndAnEmptyWantedName() {
    // Neither Pen nor Robo starts CyriRo_HC, and an empty wanted name matches nothing, so the scan
    // keeps running.
    scan("Pen,Robo");
    robot.advertise(-40);
    ble.setWantedDeviceName("");
    robot.advertise(-40);
    assertEquals(Arrays.asList("StatePoweredOn", "Initialized"), received("OnBluetoothMessage"));
    assertTrue(ble.mScanning);
  }

  @Test
  public void scanDoesNotStartWhenBluetoothIsDisallowedOrThereIsNoAdapter() {
    ble.mBluetoothDisallowed = true;
    scan("CyriRo_HC");
    assertFalse(ble.mScanning);

    BLE_CyriRo noAdapter = new BLE_CyriRo();
    noAdapter.setContext(app);
    // This plugin is only initialized with (true, true), and its scan still does not start.
    noAdapter.initialize(true, true);
    noAdapter.scanForPeripheralsWithServices(SERVICE);
    assertFalse(noAdapter.mScanning);
  }

  @Test
  public void aScanThatFindsNothingStopsAfterThirtySeconds() {
    scan("CyriRo_HC");
    // One second short of the timeout the scan still runs; the next second ends it, after which an
    // advertisement adds nothing.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
    assertTrue(ble.mScanning);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertFalse(ble.mScanning);
    robot.advertise(-40);
    assertEquals(2, received("OnBluetoothMessage").size());
  }

  @Test
  public void connectToPeripheralConnectsAndDiscoversTheRobotsServices() {
    connect();
    assertEquals("ConnectedPeripheral~0~" + ADDRESS, received("OnBluetoothMessage").get(3));
  }

  @Test
  public void readCharacteristicSendsTelemetryAndStoresDeviceInformation() {
    connect();
    robot.send(new byte[] {1, 2});
    ble.readCharacteristic(0, "CyriRo_HC", SERVICE, TELEMETRY);
    String info = "0000180a-0000-1000-8000-00805f9b34fb";
    ble.readCharacteristic(0, "CyriRo_HC", info, "00002a24-0000-1000-8000-00805f9b34fb");
    // The upper-case UUID still matches, so the comparison ignores case. These device-information
    // reads fill fields instead of sending OnBluetoothData, which leaves only the telemetry read's
    // 01AQI=.
    ble.readCharacteristic(0, "CyriRo_HC", info, "00002A26-0000-1000-8000-00805F9B34FB");
    ble.readCharacteristic(0, "CyriRo_HC", info, "00002a27-0000-1000-8000-00805f9b34fb");
    assertEquals(Arrays.asList("01AQI="), received("OnBluetoothData"));
    assertEquals("HC-1", new String(ble.mModelName));
    assertEquals("2.4.0", new String(ble.mFirmwareRevision));
    assertEquals("rev B", new String(ble.mHardwareRevision));
  }

  @Test
  public void writeCharacteristicWritesTheDecodedBytesCutOrPaddedToLength() {
    connect();
    ble.writeCharacteristic(1, "CyriRo_HC", SERVICE, COMMAND, "AQIDBAUG", 4, false);
    // The longer text is cut to its first four bytes. AQI=, which is {1, 2}, is padded with zeros
    // to four.
    ble.writeCharacteristic(1, "CyriRo_HC", SERVICE, COMMAND, "AQI=", 4, false);
    assertArrayEquals(new byte[] {1, 2, 3, 4}, robot.received.get(0));
    assertArrayEquals(new byte[] {1, 2, 0, 0}, robot.received.get(1));
  }

  @Test
  public void unknownServiceOrCharacteristicStringsWriteNothing() {
    connect();
    // Neither this service nor the characteristic in the next two calls is on the robot, so
    // nothing is written or sent to the game.
    ble.writeCharacteristic(1, "CyriRo_HC", "0000180f-0000-1000-8000-00805f9b34fb", COMMAND, "AQI=", 2, false);
    ble.writeCharacteristic(1, "CyriRo_HC", SERVICE, "00002a19-0000-1000-8000-00805f9b34fb", "AQI=", 2, false);
    ble.readCharacteristic(0, "CyriRo_HC", SERVICE, "00002a19-0000-1000-8000-00805f9b34fb");
    assertTrue(robot.received.isEmpty());
    assertEquals(new ArrayList<String>(), received("OnBluetoothData"));
  }

  @Test
  public void subscribedTelemetryNotificationsReachTheGameUntilUnsubscribed() {
    connect();
    ble.subscribeCharacteristic(0, "CyriRo_HC", SERVICE, TELEMETRY);
    robot.send(new byte[] {1, 2});
    // 0xFF arrives as 01/w==. The value sent after unSubscribeCharacteristic never reaches the
    // game.
    robot.send(new byte[] {(byte) 0xFF});
    ble.unSubscribeCharacteristic(0, "CyriRo_HC", SERVICE, TELEMETRY);
    robot.send(new byte[] {3});
    assertEquals(Arrays.asList("01AQI=", "01/w=="), received("OnBluetoothData"));
  }

  /** The game was told, the link is closed, and a new scan takes the robot again. */
  void assertDisconnectedAndFreeToScan() {
    idle();
    List<String> messages = received("OnBluetoothMessage");
    assertEquals("DisconnectedPeripheral~0~" + ADDRESS, messages.get(messages.size() - 1));
    assertTrue(shadowOf(robot.gatt).isClosed());
    // The robot being found again shows that the plugin released it; it is not held as still
    // connected.
    ble.scanForPeripheralsWithServices(SERVICE);
    robot.advertise(-40);
    messages = received("OnBluetoothMessage");
    assertEquals("DiscoveredPeripheral~0~" + ADDRESS + "~CyriRo_HC~-40", messages.get(messages.size() - 1));
  }

  @Test
  public void disconnectPeripheralDisconnects() {
    connect();
    ble.disconnectPeripheral("CyriRo_HC");
    assertDisconnectedAndFreeToScan();
  }

  @Test
  public void cleanUpDisconnects() {
    connect();
    ble.CleanUp();
    assertDisconnectedAndFreeToScan();
  }

  @Test
  public void theRobotDroppingTheLinkDisconnects() {
    connect();
    robot.dropLink();
    assertDisconnectedAndFreeToScan();
  }

  @Test
  public void aFailureWhileConnectedDisconnects() {
    connect();
    // Status 133 with STATE_CONNECTED is still handled as a failure, so the plugin disconnects.
    shadowOf(robot.gatt).getGattCallback()
        .onConnectionStateChange(robot.gatt, 133, BluetoothGatt.STATE_CONNECTED);
    assertDisconnectedAndFreeToScan();
  }

  @Test
  public void showMessageShowsAToast() {
    ble.showMessage("Robot charged");
    assertEquals("Robot charged", ShadowToast.getTextOfLatestToast());
  }
}
