// Stand-in for the CyriRo_HC robot: a controller (see Controller) that also offers the Device
// Information service 0000180a with its model (2a24), firmware (2a26) and hardware (2a27) strings.
package standin;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

public class Robot extends Controller {

  public Robot(Radio radio, String address, String model, String firmware, String hardware) {
    super(radio, address, "CyriRo_HC");
    BluetoothGattService information = new BluetoothGattService(
        UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    String[] values = {model, firmware, hardware};
    String[] uuids = {"00002a24", "00002a26", "00002a27"};
    for (int i = 0; i < values.length; i++) {
      BluetoothGattCharacteristic string = new BluetoothGattCharacteristic(
          UUID.fromString(uuids[i] + "-0000-1000-8000-00805f9b34fb"),
          BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
      string.setValue(values[i]);
      information.addCharacteristic(string);
    }
    services.add(information);
  }
}
