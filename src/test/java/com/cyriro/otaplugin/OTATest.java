/*
 * Drives the OTA plugin on Robolectric against a Radio holding Controller, RecoilGun and Robot
 * peers, checking its getters and what each device was written. setUp enables the adapter and
 * requires InitPlugin to succeed. Nothing moves over the air until discover() runs the radio's
 * discovery and idles the main looper, so each test first calls RequestFirmwareVersion,
 * ScanForDevices or CheckFirmwareVersion and then discovers. Flashing uses a firmware zip in a
 * temporary folder, the DFU start intent Robolectric records and Bootloader.serve. flash() samples
 * that DFU run every 100 ms. States seen here: 0 at rest, 11 after a version read, 4 and 5 while
 * flashing, 6 done, 9 error, 3 no device found.
 */
package com.cyriro.otaplugin;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import standin.Bootloader;
import standin.Controller;
import standin.Radio;
import standin.RecoilGun;
import standin.Robot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OTATest {

    static final String ADDRESS = "C0:FF:EE:00:00:01";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    Application app;
    BluetoothAdapter adapter;
    Radio radio;
    OTA ota;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        radio = new Radio(app);
        ota = new OTA(app);
        assertTrue(ota.InitPlugin());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Controller controller() {
        Controller controller = new Controller(radio, ADDRESS, "VRSE_Controller");
        // The status reply then carries 0x01 and 0x23 in bytes 4 and 5, which the plugin reads
        // back as 0x0123.
        controller.firmware = 0x0123;
        controller.productId = 7;
        controller.battery = 2;
        return controller;
    }

    /** Discovery of what is in range, and everything that follows over the air. */
    void discover() {
        radio.discover();
        idle();
    }

    /** A firmware folder holding name.zip, set on the plugin. */
    void firmware(String name) throws IOException {
        File zip = new File(folder.getRoot(), name + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("app.bin"));
            out.write(new byte[10000]);
        }
        // The trailing slash matters because the plugin appends the file name and .zip to this
        // path, giving folder/vrse.zip below.
        ota.SetFirmwarePath(folder.getRoot().getPath() + "/");
    }

    /** The states the plugin went through while the bootloader flashed. */
    Set<Integer> flash() {
        assertTrue(Bootloader.serve(app));
        Set<Integer> states = new LinkedHashSet<>();
        // Twenty samples 100 ms apart cover two seconds of reports. The LinkedHashSet keeps each
        // state once, in the order first seen.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            states.add(ota.GetState());
        }
        return states;
    }

    @Test
    public void initPluginNeedsAnAdapter() {
        assertEquals(0, ota.GetState());
        assertEquals("V1.6", ota.GetPluginVersion());
        // With Bluetooth unsupported, Robolectric's getDefaultAdapter gives null, so a new
        // plugin's InitPlugin fails.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse(new OTA(app).InitPlugin());
    }

    @Test
    public void requestFirmwareVersionReadsTheControllersReplyThenSetsSchemaFour() {
        Controller controller = controller();
        assertTrue(ota.RequestFirmwareVersion("VRSE_Controller"));
        discover();

        assertEquals(0x0123, ota.GetFirmwareVersion());
        assertEquals(7, ota.GetProductID());
        assertEquals(2, ota.GetBattery());
        assertEquals(11, ota.GetState());
        // The version request {4, 6} comes first, then {4, 4} sets schema four. The link stays up,
        // so a second request is refused.
        assertArrayEquals(new byte[] {4, 6}, controller.received.get(0));
        assertArrayEquals(new byte[] {4, 4}, controller.received.get(1));
        assertTrue(ota.IsDeviceConnected());
        assertFalse(ota.RequestFirmwareVersion("VRSE_Controller"));
    }

    @Test
    public void requestFirmwareVersionReadsARecoilGunThenDropsTheLink() {
        RecoilGun gun = new RecoilGun(radio, ADDRESS, "SRG1_0042", 300);
        ota.RequestFirmwareVersion("SRG1_0042");
        discover();

        assertEquals(300, ota.GetFirmwareVersion());
        assertEquals(11, ota.GetState());
        // The gun's link is dropped after its version is read, which is why a new request is
        // accepted.
        assertFalse(shadowOf(gun.gatt).isConnected());
        assertFalse(ota.IsDeviceConnected());
        assertTrue(ota.RequestFirmwareVersion("SRG1_0042"));
    }

    @Test
    public void theSchemaFourStreamSetsTheControllerInputs() {
        Controller controller = controller();
        ota.RequestFirmwareVersion("VRSE_Controller");
        discover();
        // The asserts trace this packet: 0x10 >> 4 gives battery 1, and bytes 1 to 3 read
        // big-endian give 0x010203. Byte 4 stays signed (-5), byte 5 is unsigned (200), and bytes
        // 0 to 3 give GetWX 0x10010203.
        controller.send(new byte[] {0x10, 1, 2, 3, -5, (byte) 200, 0, 0, 1, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0});

        assertEquals(1, ota.GetBattery());
        assertEquals(0x010203, ota.GetRollPitchYaw());
        assertEquals(-5, ota.GetMagStatus());
        assertEquals(200, ota.GetDigitalButtons());
        assertEquals(256, ota.GetAccelLow());
        assertEquals(7, ota.GetAccelHigh());
        assertEquals(0x10010203, ota.GetWX());
    }

    @Test
    public void hapticsAndSchemaAreWrittenOnlyWhileConnected() {
        Controller controller = controller();
        // These two calls come before any connection and write nothing, so the controller's four
        // writes are {4, 6}, {4, 4}, then these after connecting.
        ota.PlayHaptic(1, 2);
        ota.SetSchema(5);
        ota.RequestFirmwareVersion("VRSE_Controller");
        discover();
        ota.PlayHaptic(300, 2);
        ota.SetSchema(5);

        assertEquals(4, controller.received.size());
        // 300 & 0xFF = 44: only the low byte of the first value is written.
        assertArrayEquals(new byte[] {3, 44, 2}, controller.received.get(2));
        assertArrayEquals(new byte[] {4, 5}, controller.received.get(3));
    }

    @Test
    public void scanForDevicesBootsTheControllerAndFlashesItsBootloader() throws IOException {
        Controller controller = controller();
        firmware("vrse");
        ota.SetFirmwareFileName("vrse");
        // The controller is sent {9, 1} and comes back as VRSE_BL. Discovery stops, and the DFU
        // service is started with its address and the zip path.
        ota.ScanForDevices(0);
        discover();

        assertArrayEquals(new byte[] {9, 1}, controller.received.get(0));
        assertEquals("VRSE_BL", ota.GetDeviceName());
        assertFalse(adapter.isDiscovering());
        Intent start = shadowOf(app).peekNextStartedService();
        assertEquals(DfuService.class.getName(), start.getComponent().getClassName());
        assertEquals(ADDRESS, start.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(folder.getRoot().getPath() + "/vrse.zip", start.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));

        Set<Integer> states = flash();
        assertTrue(states.containsAll(Set.of(4, 5)));
        assertEquals(6, ota.GetState());
        assertEquals(1f, ota.GetPercentDone(), 0f);
        assertFalse(ota.IsDeviceConnected());
    }

    @Test
    public void vrseWriteFirmwareBootsTheConnectedControllerIntoItsBootloader() throws IOException {
        Controller controller = controller();
        // This fails before a controller is connected. After connecting, the boot packet is the
        // third write, behind {4, 6} and {4, 4}.
        assertFalse(ota.VRSEWriteFirmware());
        ota.RequestFirmwareVersion("VRSE_Controller");
        discover();
        firmware("fw_vrse_01762_pd_14756_dfu");
        assertTrue(ota.VRSEWriteFirmware());
        idle();

        assertArrayEquals(new byte[] {9, 1}, controller.received.get(2));
        assertEquals("VRSE_BL", ota.GetDeviceName());
        flash();
        assertEquals(6, ota.GetState());
    }

    @Test
    public void aRecoilGunIsSentTheBootPacketAndItsBootloaderIsFlashedWithoutReconnecting() throws IOException {
        RecoilGun gun = new RecoilGun(radio, ADDRESS, "SRG1_0042", 300);
        firmware("fw_vrse_01762_pd_14756_dfu");
        ota.ScanForDevices("SRG1_0042");
        discover();

        // The gun gets a single 20-byte boot packet starting with sequence 17, and it is flashed
        // without a new connection.
        byte[] boot = gun.received.get(0);
        assertEquals(20, boot.length);
        assertEquals(17, boot[0]);
        assertEquals("SRG1_BL", ota.GetDeviceName());
        assertEquals(1, gun.received.size());
        assertTrue(flash().contains(6));
    }

    @Test
    public void theBootPacketSequenceWrapsAt256() {
        RecoilGun gun = new RecoilGun(radio, ADDRESS, "SRG1_0042", 300);
        // Starting from 241, the boot packet's first byte comes out as 1, so the count wraps past
        // 255 instead of overflowing.
        ota.cmdSequence = 241;
        ota.ScanForDevices("SRG1_0042");
        discover();
        assertEquals(1, gun.received.get(0)[0]);
    }

    @Test
    public void updateFirmwareFlashesTheSelectedBootloaderWithTheGivenFile() throws IOException {
        new Controller(radio, ADDRESS, "VRSE_BL");
        firmware("next");
        ota.ScanForDevices("VRSE_BL");
        discover();
        // This drops the service that ScanForDevices started, so the peek sees only the one
        // started by UpdateFirmware with next.zip.
        shadowOf(app).clearStartedServices();

        assertTrue(ota.UpdateFirmware("VRSE_BL", ADDRESS, "next", 0));
        assertEquals(folder.getRoot().getPath() + "/next.zip",
            shadowOf(app).peekNextStartedService().getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        assertTrue(flash().contains(6));
    }

    @Test
    public void aMissingFirmwareFileEndsInTheErrorState() {
        new Controller(radio, ADDRESS, "VRSE_BL");
        // The folder is set but holds no zip, so the bootloader reports ERROR_FILE_NOT_FOUND and
        // the plugin ends in state 9.
        ota.SetFirmwarePath(folder.getRoot().getPath() + "/");
        ota.ScanForDevices("VRSE_BL");
        discover();

        flash();
        assertEquals(9, ota.GetState());
        assertEquals("DFU FILE NOT FOUND", ota.GetErrorString());
    }

    @Test
    public void discoveryThatFindsNoBootloaderGivesDeviceNotFound() {
        ota.ScanForDevices(0);
        discover();
        // Discovery ends with nothing in range, giving state 3 and error code 1 until
        // ResetErrorCode clears it.
        radio.finishDiscovery();
        idle();
        assertEquals(3, ota.GetState());
        assertEquals(1, ota.GetErrorCode());
        ota.ResetErrorCode();
        assertEquals(0, ota.GetErrorCode());
    }

    @Test
    public void theNameFilterTakesOnlyWantedDevices() {
        RecoilGun gun = new RecoilGun(radio, "C0:FF:EE:00:00:02", "SRG1_0042", 300);
        Robot robot = new Robot(radio, ADDRESS, "HC-1", "2.4.0", "rev B");
        ota.ScanForDevices(0);
        radio.finishDiscovery();
        idle();
        // The gun is never connected, while the robot gets exactly one GATT link and the read ends
        // in state 11.
        ota.CheckFirmwareVersion("fw");
        discover();

        assertNull(gun.gatt);
        assertEquals(1, shadowOf(robot.device).getBluetoothGatts().size());
        assertEquals(11, ota.GetState());

        new Controller(radio, "C0:FF:EE:00:00:03", "VRSE_BL");
        // A wanted name of SRG1_0001 still picks the VRSE_BL controller and leaves the gun
        // SRG1_0042 unconnected.
        ota.ScanForDevices("SRG1_0001");
        discover();
        assertEquals("VRSE_BL", ota.GetDeviceName());
        assertNull(gun.gatt);
    }

    @Test
    public void disconnectClosesTheLinkAndStopsDfuReports() throws IOException {
        controller();
        ota.RequestFirmwareVersion("VRSE_Controller");
        discover();
        ota.Disconnect();

        assertFalse(ota.IsDeviceConnected());
        assertFalse(adapter.isDiscovering());
        assertNull(ota.GetDeviceName());
        new Controller(radio, "C0:FF:EE:00:00:03", "VRSE_BL");
        firmware("fw_vrse_01762_pd_14756_dfu");
        ota.ScanForDevices("VRSE_BL");
        discover();
        // After Disconnect the plugin no longer follows the DFU reports, so it never reaches state
        // 6.
        assertFalse(flash().contains(6));
    }

    @Test
    public void thePhonesBatteryComesFromTheStickyBroadcast() {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
        assertEquals(0.5f, ota.GetBatteryPct(), 0f);
        // BATTERY_STATUS_FULL counts as charging; 50 of 100 gives 0.5.
        assertTrue(ota.IsBatteryCharging());

        // Only the status is read for charging, so this intent needs no level or scale.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertFalse(ota.IsBatteryCharging());
    }

    @Test
    public void setDeviceTypeRefusesTypesFromTwoUp() {
        assertTrue(ota.SetDeviceType(1));
        assertTrue(ota.SetDeviceType(0));
        assertFalse(ota.SetDeviceType(2));
    }
}
