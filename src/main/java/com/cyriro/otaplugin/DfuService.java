/*
 * Overrides only getNotificationTarget, so every step of the transfer comes from DfuBaseService.
 * OTATest finds this class named in the recorded service start.
 */
package com.cyriro.otaplugin;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The DFU service that FlashDevice starts. The library does the whole transfer.
 */
public class DfuService extends DfuBaseService {

    /**
     * OTA turns the DFU notifications off, so there is no activity to open from one.
     */
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return null;
    }
}
