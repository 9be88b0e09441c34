package eg.netflow.flow.packets.v9;

import eg.netflow.flow.collector.Collector;
import eg.netflow.utils.Util;

import java.util.HashMap;

/**
 * One v9 template record: a 2-byte template id, a 2-byte field count, then a 2-byte type and a
 * 2-byte length per field.
 */
public class Template {

	private int templateId;
	private int recordLength = 0;
	/**
	 * Per field type: its offset inside a data record and its length.
	 */
	private HashMap<Integer, int[]> fields = new HashMap<Integer, int[]>();
	private int samplingRate;

	public Template(String routerIP, byte[] buf, int offset) {
		templateId = (int) Util.to_number(buf, offset, 2);
		int fieldCount = (int) Util.to_number(buf, offset + 2, 2);
		for (int i = 0, pos = offset + 4; i < fieldCount; i++, pos += 4) {
			int length = (int) Util.to_number(buf, pos + 2, 2);
			fields.put((int) Util.to_number(buf, pos, 2), new int[] { recordLength, length });
			recordLength += length;
		}
		samplingRate = Collector.getSamplingrate(routerIP);
	}

	public int getTemplateId() {	return templateId;}

	/**
	 * Where the field starts inside one data record, -1 when there is no such field. Type -1 gives
	 * the length of one data record.
	 */
	public int getTypeOffset(int type) {
		if (type == -1)
			return recordLength;
		int[] field = fields.get(type);
		return field == null ? -1 : field[0];
	}

	public int getTypeLen(int type) {
		int[] field = fields.get(type);
		return field == null ? 0 : field[1];
	}

	public int getSamplingRate() {	return samplingRate;}
}
