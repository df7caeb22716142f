// Stand-in for a VRSE controller: service 77ae0001 with command 77ae0002 (write) and telemetry
// 77ae0003 (read, notify). On {4, 6}, the version request, it notifies its status: battery level
// in bits 4 and 5 of byte 0, product ID in byte 1, firmware version big-endian in bytes 4 and 5.
// On {9, 1} it reboots into its bootloader as "VRSE_BL". The CyriRo_HC robot speaks the same.
package standin;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class Controller extends Peripheral {

  static final UUID SERVICE = UUID.fromString("77ae0001-719e-b8be-e611-dc493e2e5058");
  static final UUID COMMAND = UUID.fromString("77ae0002-719e-b8be-e611-dc493e2e5058");
  static final UUID TELEMETRY = UUID.fromString("77ae0003-719e-b8be-e611-dc493e2e5058");

  final BluetoothGattCharacteristic telemetry = new BluetoothGattCharacteristic(TELEMETRY,
      BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
      BluetoothGattCharacteristic.PERMISSION_READ);
  public int battery;
  public int productId;
  public int firmware;

  public Controller(Radio radio, String address, String name) {
    super(radio, address, name);
    BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    telemetry.addDescriptor(new BluetoothGattDescriptor(CCCD,
        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
    telemetry.setValue(new byte[20]);
    service.addCharacteristic(telemetry);
    service.addCharacteristic(new BluetoothGattCharacteristic(COMMAND,
        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
        BluetoothGattCharacteristic.PERMISSION_WRITE));
    services.add(service);
  }

  /** Its current telemetry: the value a read returns, notified to the phone. */
  public void send(byte[] packet) {
    telemetry.setValue(packet);
    notify(telemetry, packet);
  }

  @Override
  void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
    super.onWrite(characteristic, value);
    if (value.length < 2) {
      return;
    }
    if (value[0] == 4 && value[1] == 6) {
      byte[] status = new byte[20];
      status[0] = (byte) (battery << 4);
      status[1] = (byte) productId;
      status[4] = (byte) (firmware >> 8);
      status[5] = (byte) firmware;
      later(() -> send(status));
    } else if (value[0] == 9 && value[1] == 1) {
      reboot("VRSE_BL");
    }
  }
}
