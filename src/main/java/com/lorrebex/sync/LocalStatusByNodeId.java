package com.lorrebex.sync;

import java.util.Comparator;

/**
 * Compares two objects by their nodeId properties alphanumerically
 */
final class LocalStatusByNodeId implements Comparator {
    final NoteSyncAdapter adapter;
    
    LocalStatusByNodeId(NoteSyncAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * This must order the same way as the String.compareTo in the sync merge walk; a null nodeId
     * throws.
     */
    @Override
    public final int compare(Object o1, Object o2) {
        SyncNoteStatus s1 = (SyncNoteStatus)o1;
        SyncNoteStatus s2 = (SyncNoteStatus)o2;
        return s1.nodeId.compareTo(s2.nodeId);
    }
}
