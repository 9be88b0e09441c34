/*
 * Type numbers as they appear in v9 template records. Template keys its field offsets by these
 * same numbers, so they are the values to pass to getTypeOffset and getTypeLen.
 */
package eg.netflow.flow.packets.v9;

/**
 * NetFlow v9 field type numbers.
 */
public class FieldDefinition {
	public static final int InBYTES_32 = 1;
	public static final int InPKTS_32 = 2;
	public static final int PROT = 4;
	public static final int L4_SRC_PORT = 7;
	public static final int IPV4_SRC_ADDR = 8;
	public static final int INPUT_SNMP = 10;
	public static final int L4_DST_PORT = 11;
	public static final int IPV4_DST_ADDR = 12;
	public static final int OUTPUT_SNMP = 14;
	public static final int DIRECTION = 61;
	public static final int INITIATOR_OCTETS = 231;
	public static final int RESPONDER_OCTETS = 232;
	public static final int INITIATOR_PKTS = 298;
	public static final int RESPONDER_PKTS = 299;
}
