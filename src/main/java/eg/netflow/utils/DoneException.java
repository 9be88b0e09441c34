package eg.netflow.utils;

/**
 * Thrown when a packet or a flow record is rejected. It is unchecked, because the packet parsers
 * throw it through processPacket, which declares nothing.
 */
public class DoneException extends RuntimeException {

	public DoneException(String message) {
		super(message);
	}
}
