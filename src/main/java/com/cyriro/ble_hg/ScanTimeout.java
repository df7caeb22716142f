/*
 * Runnable posted by scanForPeripheralsWithServices that ends the scan through stopScan after 30
 * seconds.
 */
package com.cyriro.ble_hg;

class ScanTimeout implements Runnable {

  final BLE_CyriRo owner;

  ScanTimeout(BLE_CyriRo owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    owner.log("BLE scan timeout 30 seconds");
    owner.stopScan();
  }
}
