/*
 * Holds the fields the merge needs for one note: the local row _id, the server nodeId, a
 * server-modified timestamp and the pending operation.
 */
package com.lorrebex.sync;

public class SyncStatus
{
    public long		_id;
    public String	nodeId;
    public long		timestamp;
    public int		apiPendingOp;   // 0 = none, 1 = edit, 2 = delete

    public SyncStatus(){}
    
    public SyncStatus(long _id, String nodeId, long timestamp, int apiPendingOp)
    {
        this._id = _id;
        this.nodeId = nodeId;
        this.timestamp = timestamp;
        this.apiPendingOp = apiPendingOp;
    }

    @Override
    public String toString(){
        return "[ _id=" + _id + " nodeId=" + nodeId + " timestamp=" + timestamp +
               " pendingOp=" + apiPendingOp + " ]";
    }
    
    /**
     * Only ops 1 and 2 count; 0 and any other value are false.
     */
    public boolean isModified(){
        return (apiPendingOp == 1) ||
               (apiPendingOp == 2);
    }
}
