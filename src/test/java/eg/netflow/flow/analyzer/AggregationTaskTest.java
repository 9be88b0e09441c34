package eg.netflow.flow.analyzer;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AggregationTaskTest {

	static FlowRecord hdx(String guid, long connection, String templateType, long licenseType, long octets) {
		FlowRecord record = new HdxAppFlowRecord();
		record.setNetscalerIcaSessionGuid(guid);
		record.setConnectionId(connection);
		record.setHDXTemplateType(templateType);
		record.setNetscalerLicenseType(licenseType);
		record.setInOctets(octets);
		return record;
	}

	static List<FlowRecord> aggregate(AggregationType type, FlowRecord... records) throws Exception {
		AggregationTask task = new AggregationTask(type);
		Thread thread = new Thread(() -> {
			try {
				task.run();
			}
			catch (InterruptedException e) {
			}
		});
		thread.setDaemon(true);
		thread.start();
		for (FlowRecord record : records)
			task.submit(record);
		Thread.sleep(1000);
		return new ArrayList<FlowRecord>(task.takeAggregated());
	}

	@Test
	public void groupsHdxRecordsByTheKeyOfEachType() throws Exception {
		FlowRecord license1 = hdx("g1", 1, "license_template", 2, 10), license2 = hdx("g2", 2, "license_template", 2, 20);
		FlowRecord channel1 = hdx("g1", 1, "channelUpdate", 0, 30), channel2 = hdx("g1", 1, "channelUpdate", 0, 40);
		FlowRecord launch = hdx("g1", 1, "AppLaunch", 0, 50);

		List<FlowRecord> licenses = aggregate(AggregationType.HDX_LICENSE_MATRIX, license1, channel1, license2, launch);
		assertEquals(1, licenses.size());
		assertEquals(30, licenses.get(0).inOctets);

		List<FlowRecord> channels = aggregate(AggregationType.HDX_CHANNELID_MATRIX, license1, channel1, channel2, launch);
		assertEquals(1, channels.size());
		assertEquals(70, channels.get(0).inOctets);

		List<FlowRecord> sessions = aggregate(AggregationType.HDX_GUID_CONNECTIONID_APPID, license1, channel1, channel2, launch);
		assertEquals(3, sessions.size());
		// the records that the other tasks merged are left as they came
		assertEquals(10, license1.inOctets);
		assertEquals(30, channel1.inOctets);
	}

	@Test
	public void groupsWebRecordsByTransactionAndTemplateType() throws Exception {
		FlowRecord[] records = new FlowRecord[3];
		for (int i = 0; i < 3; i++) {
			records[i] = new WebAppFlowRecord();
			records[i].setNetscalerTransactionId(7);
			records[i].setWebTemplateType(i == 2 ? "S2N" : "C2N");
			records[i].setInOctets(100);
		}
		List<FlowRecord> merged = aggregate(AggregationType.WEB_TRANSACTIONID_TEMPLATETYPE, records);
		assertEquals(2, merged.size());
		assertEquals(300, merged.get(0).inOctets + merged.get(1).inOctets);
		assertTrue(merged.get(0).inOctets == 200 || merged.get(1).inOctets == 200);
	}
}
