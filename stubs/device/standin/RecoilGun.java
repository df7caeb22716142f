// Stand-in for a RECOIL gun: e6f59d13 (write) and e6f59d11 (read, holding its firmware version
// big-endian in bytes 0 and 1). A write on e6f59d13, the boot packet, reboots it into its
// bootloader as "SRG1_BL".
package standin;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class RecoilGun extends Peripheral {

  static final String BASE = "-8230-4a5c-b22f-c062b1d329e3";

  final BluetoothGattCharacteristic boot = new BluetoothGattCharacteristic(UUID.fromString("e6f59d13" + BASE),
      BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);

  public RecoilGun(Radio radio, String address, String name, int firmware) {
    super(radio, address, name);
    BluetoothGattService service = new BluetoothGattService(UUID.fromString("e6f59d10" + BASE),
        BluetoothGattService.SERVICE_TYPE_PRIMARY);
    BluetoothGattCharacteristic version = new BluetoothGattCharacteristic(UUID.fromString("e6f59d11" + BASE),
        BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
    version.setValue(new byte[] {(byte) (firmware >> 8), (byte) firmware});
    service.addCharacteristic(version);
    service.addCharacteristic(boot);
    services.add(service);
  }

  @Override
  void onWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
    super.onWrite(characteristic, value);
    if (characteristic == boot) {
      reboot("SRG1_BL");
    }
  }
}
