/*
 * On message 0, broadcasts a sync-state update intent through the SyncService and posts message 0
 * again after 15 seconds. Once one message 0 arrives, it keeps repeating every 15 seconds.
 */
package com.lorrebex.sync;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

/**
 * Handles sync state change messages: broadcasts a sync state update
 * and schedules the next one 15 seconds later.
 */
final class SyncStateHandler extends Handler {
    final SyncService service;
    
    SyncStateHandler(SyncService syncService) {
        service = syncService;
    }
    
    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
        case 0:
            Intent intent = new Intent("com.cynotra.intent.action.SYNC_STATE");
            intent.putExtra("com.cynotra.intent.extra.SYNC_STATE", true);
            intent.putExtra("com.cynotra.intent.extra.SYNC_UPDATE", true);
            service.sendBroadcast(intent);
            // Clearing queued 0 messages before re-posting keeps at most one pending, even if
            // extra ones were sent.
            removeMessages(0);
            sendEmptyMessageDelayed(0, 15000L);
            break;
        default:
            super.handleMessage(msg);
            break;
        }
    }
}
