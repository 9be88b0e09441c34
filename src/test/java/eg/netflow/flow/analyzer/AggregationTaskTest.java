/*
 * Checks AggregationTask by running it on its own thread, submitting records, and reading
 * takeAggregated after a pause. The cases cover HDX channel updates summed per channel, a licence
 * record keeping its later count, each HDX record landing in exactly one HDX aggregation, and web
 * records grouped by transaction id and template type.
 */
package eg.netflow.flow.analyzer;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AggregationTaskTest {

	/**
	 * All records share session "g1" and connection 1, so they differ only in template type and
	 * the fields set after this.
	 */
	static FlowRecord hdx(String templateType) {
		FlowRecord record = new HdxAppFlowRecord();
		record.setNetscalerIcaSessionGuid("g1");
		record.setConnectionId(1);
		record.setHDXTemplateType(templateType);
		return record;
	}

	static FlowRecord channel(int channel, long bytes) {
		FlowRecord record = hdx("channelUpdate");
		record.setNetscalerIcaChannelId1(channel);
		record.setNetscalerIcaChannelId1Bytes(bytes);
		return record;
	}

	static FlowRecord license(long consumed) {
		FlowRecord record = hdx("license_template");
		record.setNetscalerLicenseType(2);
		record.setNetscalerCurrentLicenseConsumed(consumed);
		return record;
	}

	static List<FlowRecord> aggregate(AggregationType type, FlowRecord... records) throws Exception {
		AggregationTask task = new AggregationTask(type);
		// run throws InterruptedException. The daemon flag means a task left running does not keep
		// the test JVM alive.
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
		// There is no other signal that the task has handled every submitted record, so this fixed
		// one-second pause is what the result read relies on.
		Thread.sleep(1000);
		return new ArrayList<FlowRecord>(task.takeAggregated());
	}

	@Test
	public void mergesHdxChannelUpdatesOfOneChannelBySummingTheirBytes() throws Exception {
		FlowRecord first = channel(3, 100), second = channel(3, 50);
		// The two channel-3 records come in with channel 4 between them, and should merge into one
		// record of 100 + 50 = 150 bytes.
		List<FlowRecord> channels = aggregate(AggregationType.HDX_CHANNELID_MATRIX, first, channel(4, 200), second);
		assertEquals(2, channels.size());
		for (FlowRecord merged : channels)
			assertEquals(merged.netscalerIcaChannelId1 == 3 ? 150 : 200, merged.netscalerIcaChannelId1Bytes);
		// the records as they came are left for the device's other tasks
		assertEquals(100, first.netscalerIcaChannelId1Bytes);
		// The submitted records keep their own byte counts, so merging does not add into the
		// records that came in.
		assertEquals(50, second.netscalerIcaChannelId1Bytes);
	}

	@Test
	public void mergedHdxLicenceRecordShowsTheLaterCount() throws Exception {
		List<FlowRecord> licenses = aggregate(AggregationType.HDX_LICENSE_MATRIX, license(7), license(9));
		assertEquals(1, licenses.size());
		// The result is 9, not 7 + 9 = 16: licence counts are replaced, not summed.
		assertEquals(9, licenses.get(0).netscalerCurrentLicenseConsumed);
	}

	@Test
	public void groupsEachHdxRecordInOneTaskOnly() throws Exception {
		FlowRecord[] records = { license(7), channel(3, 100), hdx("AppLaunch") };
		int grouped = 0;
		for (AggregationType type : AggregationType.values())
			if (type.getComponentType() == ComponentType.HDX_APPFLOW)
				grouped += aggregate(type, records).size();
		// The three records are a licence, a channel update and an AppLaunch. Across every
		// HDX_APPFLOW aggregation type they must yield three results in total.
		assertEquals(3, grouped);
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
		// Transaction 7 with two C2N records and one S2N record should make two groups, holding
		// 200 and 100 in-octets.
		List<FlowRecord> merged = aggregate(AggregationType.WEB_TRANSACTIONID_TEMPLATETYPE, records);
		assertEquals(2, merged.size());
		assertEquals(300, merged.get(0).inOctets + merged.get(1).inOctets);
		assertTrue(merged.get(0).inOctets == 200 || merged.get(1).inOctets == 200);
	}
}
