// Stand-in for the phone's Bluetooth stack on a GATT link, on Robolectric's ShadowBluetoothGatt:
// it hands each characteristic write on to the device at the other end, delivers notifications
// only for characteristics that the app turned on with setCharacteristicNotification, and reports
// a disconnect later, as the stack does. Registered in robolectric.properties.
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class RadioGatt extends ShadowBluetoothGatt {

  Peripheral peripheral;
  final Set<BluetoothGattCharacteristic> notifying = new HashSet<>();

  @Implementation
  @Override
  protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
    if (enable) {
      notifying.add(characteristic);
    } else {
      notifying.remove(characteristic);
    }
    // This always returns true, even with no connection, while Android's BluetoothGatt returns
    // false when it cannot register for notifications.
    return true;
  }

  @Implementation
  @Override
  protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
    byte[] value = characteristic.getValue();
    boolean written = super.writeCharacteristic(characteristic);
    if (written && peripheral != null) {
      peripheral.onWrite(characteristic, value);
    }
    return written;
  }

  @Implementation
  @Override
  protected void disconnect() {
    Peripheral.later(super::disconnect);
  }
}
