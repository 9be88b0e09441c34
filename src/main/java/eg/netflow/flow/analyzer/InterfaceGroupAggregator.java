package eg.netflow.flow.analyzer;

/**
 * Declared by FlowStorageManager; nothing uses it yet.
 */
public class InterfaceGroupAggregator {
}
