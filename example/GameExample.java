// The start: plays the game's side of both plugins, as its C# calls them, on Robolectric, with the
// stand-ins from stubs/ playing the CyriRo_HC robot, a VRSE controller and its bootloader. It
// prints what the game receives and polls, and what the devices were sent. Run it with
//   mvn -q test -Dtest=GameExample
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.cyriro.ble_hg.BLE_CyriRo;
import com.cyriro.otaplugin.OTA;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.Bootloader;
import standin.Controller;
import standin.Peripheral;
import standin.Radio;
import standin.Robot;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameExample {

  static final String SERVICE = "77ae0001-719e-b8be-e611-dc493e2e5058";
  static final String TELEMETRY = "77ae0003-719e-b8be-e611-dc493e2e5058";
  static final String COMMAND = "77ae0002-719e-b8be-e611-dc493e2e5058";

  /**
   * Number of UnityPlayer.TAG log entries already printed; game() starts there and moves it to the
   * end, so each message prints once.
   */
  int shown;

  @Test
  public void play() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // The phone: Bluetooth LE, switched on.
    shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    // The Robot takes an address, then the model name, firmware revision and hardware revision
    // that the plugin's reads store.
    Radio radio = new Radio(activity);
    Robot robot = new Robot(radio, "C0:11:22:33:44:55", "CyriRo HC", "1.0.3", "HC-2");

    System.out.println("--- BLE_CyriRo");
    BLE_CyriRo ble = BLE_CyriRo.instance();
    ble.setContext(activity);
    ble.initialize(true, false);
    // Wanted names match as prefixes of the advertised name, and the robot advertises as CyriRo_HC
    // whatever model it was built with.
    ble.setWantedDeviceName("CyriRo_HC");
    ble.scanForPeripheralsWithServices(SERVICE);
    robot.advertise(-52);
    ble.connectToPeripheral("CyriRo_HC");
    // Connecting and service discovery arrive as main-looper callbacks, so nothing is connected
    // until idle() runs them.
    idle();
    // From here on, notified telemetry reaches the game as OnBluetoothData: 01 followed by the
    // Base64 of the bytes, so {1, 2} gives 01AQI=.
    ble.subscribeCharacteristic(0, "CyriRo_HC", SERVICE, TELEMETRY);
    robot.send(new byte[] {0x21, 0x05, 0x7F});
    // The text is decoded, then cut or zero-padded to 3 bytes before it is written.
    ble.writeCharacteristic(1, "CyriRo_HC", SERVICE, COMMAND, "AwoU", 3, false);
    sent("robot", robot);
    ble.readCharacteristic(0, "CyriRo_HC", "0000180a-0000-1000-8000-00805f9b34fb",
        "00002a26-0000-1000-8000-00805f9b34fb");
    game();
    System.out.println("game polls mFirmwareRevision = " + new String(ble.mFirmwareRevision));
    ble.disconnectPeripheral("CyriRo_HC");
    idle();
    game();

    System.out.println("--- OTA");
    // Away from the robot, beside a VRSE controller.
    radio = new Radio(activity);
    Controller controller = new Controller(radio, "C0:FF:EE:00:00:01", "VRSE_Controller");
    // The status reply then holds 2 << 4 = 32 in byte 0, 3 in byte 1, and 6 and 226 in bytes 4 and
    // 5, which give 6 × 256 + 226 = 1762.
    controller.firmware = 1762;
    controller.productId = 3;
    controller.battery = 2;
    OTA ota = new OTA(activity);
    System.out.println("game calls InitPlugin() = " + ota.InitPlugin());
    ota.RequestFirmwareVersion("VRSE_Controller");
    // The controller is sent {4, 6} and then {4, 4}, and its reply sets state 11.
    radio.discover();
    idle();
    sent("controller", controller);
    System.out.println("game polls GetState() = " + ota.GetState() + ", GetFirmwareVersion() = "
        + ota.GetFirmwareVersion() + ", GetProductID() = " + ota.GetProductID() + ", GetBattery() = "
        + ota.GetBattery());
    // Written as {3, 200, 50}; OTATest shows the first value cut to its low byte, so 300 would
    // become 44.
    ota.PlayHaptic(200, 50);
    sent("controller", controller);

    File folder = Files.createTempDirectory("firmware").toFile();
    try (ZipOutputStream zip = new ZipOutputStream(
        new FileOutputStream(new File(folder, "fw_vrse_01762_pd_14756_dfu.zip")))) {
      zip.putNextEntry(new ZipEntry("app.bin"));
      zip.write(new byte[20000]);
    }
    // The trailing slash matters because the plugin appends the zip's file name to this path.
    ota.SetFirmwarePath(folder.getPath() + "/");
    // This works only while the controller is connected. It writes {9, 1}, the controller reboots
    // as VRSE_BL, and idle() lets the plugin start the DFU service.
    System.out.println("game calls VRSEWriteFirmware() = " + ota.VRSEWriteFirmware());
    sent("controller", controller);
    idle();
    System.out.println("the controller came back as " + ota.GetDeviceName() + "; bootloader serves DFU: "
        + Bootloader.serve(activity.getApplication()));
    // State 6 ends a completed flash and 9 an error; without the 9 test, a failed flash would loop
    // forever.
    while (ota.GetState() != 6 && ota.GetState() != 9) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      System.out.println("game polls GetState() = " + ota.GetState() + ", GetPercentDone() = " + ota.GetPercentDone());
    }
    System.out.println("game polls IsDeviceConnected() = " + ota.IsDeviceConnected());
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Prints the messages that reached the game since the last call. */
  void game() {
    List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(UnityPlayer.TAG);
    for (; shown < items.size(); shown++) {
      System.out.println("game receives " + items.get(shown).msg);
    }
  }

  /** Prints what the device was sent since the last call. */
  void sent(String name, Peripheral device) {
    game();
    for (byte[] value : device.received) {
      StringBuilder bytes = new StringBuilder();
      for (byte b : value) {
        // Prints bytes unsigned, so (byte) 0xFF shows as 255 rather than -1.
        bytes.append(bytes.length() == 0 ? "" : ", ").append(b & 0xFF);
      }
      System.out.println(name + " was sent {" + bytes + "}");
    }
    device.received.clear();
  }
}
