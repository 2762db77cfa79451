/*
 * Orders SyncStatus entries by nodeId with String.compareTo, a character-by-character order in
 * which "10" sorts before "9"; sync sorts the local status list with it.
 */
package com.lorrebex.sync;

import java.util.Comparator;

/**
 * Compares two objects by their nodeId properties alphanumerically
 */
final class LocalStatusByNodeId implements Comparator<SyncStatus> {
    final NoteSyncAdapter adapter;
    
    LocalStatusByNodeId(NoteSyncAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final int compare(SyncStatus s1, SyncStatus s2) {
        return s1.nodeId.compareTo(s2.nodeId);
    }
}
