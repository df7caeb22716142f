/*
 * Both methods go through Android's Base64 with NO_WRAP, so encoded text never has line breaks.
 * Decode is called on Instance, while Encode is static.
 */
package com.cyriro.ble_hg;

/**
 * Standard Base64 on one line, as Unity's System.Convert reads and writes it. For example bytes
 * {1, 2} encode to "AQI=" and decode back.
 */
public class Base64 {

  public static final Base64 Instance = new Base64();

  public byte[] Decode(String text) {
    return android.util.Base64.decode(text, android.util.Base64.NO_WRAP);
  }

  public static String Encode(byte[] data) {
    return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
  }
}
