package eg.netflow.flow.analyzer;

/**
 * The groupings of flow records. Each belongs to one component type and gives a record's grouping
 * key, or null for a record that it does not group.
 */
public enum AggregationType {
	NF_INTERFACE_SOURCE_DESTINATION_PORT_MATRIX(ComponentType.NETFLOW) {
		String key(FlowRecord r) {
			return r.input + "," + r.output + "," + r.srcAddress + "," + r.dstAddress + ","
					+ r.srcPort + "," + r.dstPort + "," + r.protocol;
		}
	},
	HDX_GUID_CONNECTIONID_APPID(ComponentType.HDX_APPFLOW) {
		// Records that the licence and channel groupings take are left to them.
		String key(FlowRecord r) {
			if (HDX_LICENSE_MATRIX.key(r) != null || HDX_CHANNELID_MATRIX.key(r) != null)
				return null;
			return r.netscalerIcaSessionGuid + "," + r.connectionId + "," + r.netscalerIcaAppProcessID + ","
					+ r.hdxTemplateType;
		}
	},
	HDX_LICENSE_MATRIX(ComponentType.HDX_APPFLOW) {
		String key(FlowRecord r) {
			return "license_template".equals(r.hdxTemplateType) ? "" + r.netscalerLicenseType : null;
		}
	},
	HDX_CHANNELID_MATRIX(ComponentType.HDX_APPFLOW) {
		String key(FlowRecord r) {
			return "channelUpdate".equals(r.hdxTemplateType) ? r.netscalerIcaSessionGuid + "," + r.connectionId + ","
					+ r.netscalerIcaChannelId1 + "," + r.netscalerIcaChannelId2 + "," + r.netscalerIcaChannelId3 + ","
					+ r.netscalerIcaChannelId4 + "," + r.netscalerIcaChannelId5 : null;
		}
	},
	WEB_TRANSACTIONID_TEMPLATETYPE(ComponentType.WEB_APPFLOW) {
		String key(FlowRecord r) {
			return r.netscalerTransactionId + "," + r.webTemplateType;
		}
	};

	private ComponentType componentType;

	AggregationType(ComponentType componentType) {
		this.componentType = componentType;
	}

	public ComponentType getComponentType() {	return componentType;}

	abstract String key(FlowRecord record);
}
