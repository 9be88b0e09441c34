/*
 * Declares how a decoded packet passes its flows to a FlowStorageManager.
 */
package eg.netflow.flow.packets;

import eg.netflow.flow.collector.FlowStorageManager;

public interface FlowPacket {
    void saveFlows(FlowStorageManager fm);
}
