// Stand-in for a Bluetooth LE device, on Robolectric's Bluetooth shadows: it advertises its name,
// accepts a GATT connection and offers its services, records and answers the writes it is sent,
// notifies, drops the link and reboots under another name. The robot, controller and gun
// stand-ins build on it.
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import static org.robolectric.Shadows.shadowOf;

public class Peripheral {

  static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  final Radio radio;
  final String address;
  final List<BluetoothGattService> services = new ArrayList<>();
  /** Every value written to one of its characteristics, in order. */
  public final List<byte[]> received = new ArrayList<>();
  public BluetoothDevice device;
  /** The phone's link to it, once the phone has connected. */
  public BluetoothGatt gatt;

  Peripheral(Radio radio, String address, String name) {
    this.radio = radio;
    this.address = address;
    appear(name);
    radio.inRange.add(this);
  }

  private void appear(String name) {
    device = ShadowBluetoothDevice.newInstance(address);
    shadowOf(device).setName(name);
    shadowOf(device).setGattConnectionInterceptor(this::accept);
  }

  /** The link comes up later, as over the air. */
  private void accept(BluetoothGatt newGatt) {
    gatt = newGatt;
    RadioGatt link = Shadow.extract(newGatt);
    link.peripheral = this;
    for (BluetoothGattService service : services) {
      link.addDiscoverableService(service);
    }
    later(() -> link.notifyConnection(address));
  }

  /** One advertisement, with its name in the scan record, to every scan that is running. */
  public void advertise(int rssi) {
    byte[] name = device.getName().getBytes(StandardCharsets.UTF_8);
    byte[] record = new byte[name.length + 2];
    record[0] = (byte) (name.length + 1);
    record[1] = 0x09; // Complete Local Name
    System.arraycopy(name, 0, record, 2, name.length);
    // The timestamp is fixed at 0, where a real scan result carries the time it was received in
    // elapsed-realtime nanoseconds.
    ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0);
    // Every running scan gets the result, whatever ScanFilter it was started with, while Android's
    // scanner reports only results that match a scan's filters.
    for (ScanCallback callback : shadowOf(radio.adapter.getBluetoothLeScanner()).getScanCallbacks()) {
      callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }
  }

  void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
    received.add(value);
  }

  /**
   * Sent, with the value the characteristic holds, only once the phone has turned notifications on
   * at both ends.
   */
  void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
    BluetoothGattDescriptor cccd = characteristic.getDescriptor(CCCD);
    RadioGatt link = gatt == null ? null : Shadow.extract(gatt);
    if (link != null && link.isConnected() && link.notifying.contains(characteristic)
        && Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
      link.getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
    }
  }

  public void dropLink() {
    Shadow.<RadioGatt>extract(gatt).notifyDisconnection(address);
  }

  /** Drops the link and comes back under another name, found if the phone is discovering. */
  void reboot(String name) {
    later(() -> {
      dropLink();
      appear(name);
      radio.found(this);
    });
  }

  static void later(Runnable step) {
    new Handler(Looper.getMainLooper()).post(step);
  }
}
