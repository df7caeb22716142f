// Stand-in for the radio around the phone: classic discovery's started, found and finished
// broadcasts for the devices in range, while the app's discovery runs. Robolectric's adapter
// records startDiscovery and cancelDiscovery but sends none of these itself.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class Radio {

  final Context context;
  final BluetoothAdapter adapter;
  final List<Peripheral> inRange = new ArrayList<>();

  public Radio(Context context) {
    this.context = context;
    adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
  }

  /** The started broadcast, then one found broadcast for each device in range. */
  public void discover() {
    if (adapter.isDiscovering()) {
      context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
      for (Peripheral peripheral : inRange) {
        found(peripheral);
      }
    }
  }

  void found(Peripheral peripheral) {
    if (adapter.isDiscovering()) {
      context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
          .putExtra(BluetoothDevice.EXTRA_DEVICE, peripheral.device));
    }
  }

  /** Discovery runs out: the finished broadcast. */
  public void finishDiscovery() {
    adapter.cancelDiscovery();
    // This broadcast is sent even when no discovery was running, while Android sends it only when
    // a discovery ends.
    context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
  }
}
