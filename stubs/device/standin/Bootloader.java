// Stand-in for a controller's or gun's DFU bootloader at the other end of the DFU library. It
// takes the DFU service's start intent that Robolectric recorded, reads the zip file named in it,
// and reports through the library's own broadcasts what the library reports while flashing: one
// step every 100 ms up to completion, or an error when the file is not there or not a zip. The DFU
// transfer itself is not rebuilt.
package standin;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import no.nordicsemi.android.dfu.DfuBaseService;

import static org.robolectric.Shadows.shadowOf;

public class Bootloader {

  /** Returns false when no DFU service was started. */
  public static boolean serve(Application app) {
    Intent start = shadowOf(app).getNextStartedService();
    if (start == null) {
      return false;
    }
    String address = start.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS);
    File zip = new File(start.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
    List<Intent> reports = new ArrayList<>();
    if (!zip.isFile()) {
      reports.add(error(DfuBaseService.ERROR_FILE_NOT_FOUND));
    } else {
      try {
        List<Integer> percents = transfer(zip);
        for (int step : new int[] {DfuBaseService.PROGRESS_CONNECTING, DfuBaseService.PROGRESS_STARTING}) {
          reports.add(progress(step));
        }
        for (int percent : percents) {
          reports.add(progress(percent));
        }
        for (int step : new int[] {DfuBaseService.PROGRESS_VALIDATING, DfuBaseService.PROGRESS_DISCONNECTING,
            DfuBaseService.PROGRESS_COMPLETED}) {
          reports.add(progress(step));
        }
      } catch (IOException e) {
        reports.add(error(DfuBaseService.ERROR_FILE_INVALID));
      }
    }
    Handler handler = new Handler(Looper.getMainLooper());
    for (int i = 0; i < reports.size(); i++) {
      Intent report = reports.get(i).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, address);
      // The Nordic DFU library sends these broadcasts from its running service as the transfer
      // goes. Here they are only posted to the main looper 100 ms apart, regardless of any
      // connection, so they arrive only as a test advances that looper.
      handler.postDelayed(() -> LocalBroadcastManager.getInstance(app).sendBroadcast(report), 100L * (i + 1));
    }
    return true;
  }

  /** Reads every entry of the zip in 4 KB packets: the percent sent after each packet that moves it. */
  private static List<Integer> transfer(File zip) throws IOException {
    List<Integer> percents = new ArrayList<>(Collections.singletonList(0));
    try (ZipFile file = new ZipFile(zip)) {
      long total = 0;
      for (ZipEntry entry : Collections.list(file.entries())) {
        total += entry.getSize();
      }
      long sent = 0;
      byte[] packet = new byte[4096];
      for (ZipEntry entry : Collections.list(file.entries())) {
        try (InputStream in = file.getInputStream(entry)) {
          for (int n; (n = in.read(packet)) > 0; ) {
            sent += n;
            int percent = (int) (sent * 100 / total);
            if (percent != percents.get(percents.size() - 1)) {
              percents.add(percent);
            }
          }
        }
      }
    }
    return percents;
  }

  private static Intent progress(int value) {
    return new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, value);
  }

  private static Intent error(int code) {
    return new Intent(DfuBaseService.BROADCAST_ERROR).putExtra(DfuBaseService.EXTRA_DATA, code)
        .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER);
  }
}
