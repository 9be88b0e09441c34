/*
 * Parses IPFIX template sets into tables keyed by router, observation domain and template id, and
 * keeps them in a single shared Hashtable. addTemplate walks each template record in a set. For
 * every field it stores an internal code chosen by a switch on the element number, together with
 * the field length. It also appends one extra row holding the enterprise number read from the
 * record and a fixed marker. Callers get the single instance through getInstance and read the
 * tables back with getTemplate or getTemplates.
 */
package eg.netflow.flow.packets.v9;

import eg.netflow.utils.Util;

import java.util.Hashtable;

public class IPFIX_TemplateManager {


	/**
	 * The lazily created single instance, reached through getInstance.
	 */
	static public IPFIX_TemplateManager templateManager = null;
	//HashTable to hold the templates 
	Hashtable ipfixTemplateHash = new Hashtable();
	
	
	
	/**
	 * Being synchronized keeps concurrent first calls from creating two instances.
	 */
	public static synchronized IPFIX_TemplateManager getInstance(){
		if(templateManager == null){
			templateManager = new IPFIX_TemplateManager();
		}
		return templateManager;
	}
	
	/**
	 * Returns null when no template has been stored under the key.
	 */
	public Integer [][] getTemplate(String templateKey){
		if (ipfixTemplateHash.containsKey(templateKey)){
			return (Integer[][])ipfixTemplateHash.get(templateKey);
		}else{
			return null;
		}
	}
	
	/**
	 * Returns the stored table itself, so changes made through it affect later lookups.
	 */
	public Hashtable getTemplates(){
		return ipfixTemplateHash;
	}
	
	
	
	/**
	 * The offset points at the set header, whose bytes 2 to 3 hold the set length; templates start
	 * 4 bytes later. Returns how many template records were begun.
	 */
	public int addTemplate(String routerIp, long observationDomainId, byte buf[], int offset){
		int flowSetId,len = (int)Util.to_number(buf, offset + 2, 2);
		int end = offset + 4;
		// Counts the bytes consumed within the set, starting after the 4-byte set header.
		int buf_ptr = 4;
		int fieldCount;
		int noOfTemplates = 0;
		int vendorDefinedIpfixId = -1;
		// Caps every read at the set end or the buffer end, whichever comes first, so a declared
		// length longer than the buffer cannot push reads past it.
		int limit = Math.min(offset + len, buf.length);
		templates:
		while (buf_ptr< len && end + 4 <= limit){
			flowSetId = (int)Util.to_number(buf, end, 2);
			//the key includes the observation domain id along with the router and template id
			String templateKey = routerIp +"_"+observationDomainId+"_"+flowSetId;
			// The key combines router, domain and template id, so the same id from another domain
			// is stored separately.
			fieldCount = (int)Util.to_number(buf, end + 2, 2);
			// A template header whose fields would pass the limit stops parsing of the whole set.
			if (end + 4 + fieldCount * 4 > limit)
				break;
			// With len 20 and one 3-field template, buf_ptr goes from 4 to 20, and the loop ends.
			buf_ptr += fieldCount * 4 + 4;
			noOfTemplates += 1;
			end += 4;
			// There is one row per field plus a final row; column 0 holds the internal code and
			// column 1 holds the field length.
			Integer [][] fc = new Integer[fieldCount + 1][2];
			for (int i = 0 ; i < fieldCount ; i++) {
				// A field that is cut off leaves this template unstored and ends the set.
				if (end + 4 > limit)
					break templates;
				int ipfixType = (int)Util.to_number(buf, end, 2);
				Integer ipfixLen = new Integer((int)Util.to_number(buf, end + 2, 2));
				/**
				 * check for Enterprise bit set
				 */
				end += 4;
				// Element numbers above 32767 have the high bit set, and a 4-byte enterprise
				// number follows them; that number also counts toward buf_ptr.
				if( ipfixType > 32767 ){
					if (end + 4 > limit)
						break templates;
					vendorDefinedIpfixId = (int)Util.to_number(buf, end, 4);
					end +=4;
					buf_ptr +=4;
				}
				// Standard element numbers map to internal codes; the switch uses the raw 16-bit
				// value.
				switch (ipfixType){
				//standard information elements
				case 1:
					fc[i][0] = new Integer (8);
					fc[i][1] = ipfixLen;
					break;
				case 2:
					fc[i][0] = new Integer (11);
					fc[i][1] = ipfixLen;
					break;
				case 4:
					fc[i][0] = new Integer (5);
					fc[i][1] = ipfixLen;
					break;
				case 6:
					fc[i][0] = new Integer (18);
					fc[i][1] = ipfixLen;
					break;
				case 7:
					fc[i][0] = new Integer (6);
					fc[i][1] = ipfixLen;
					break;
				case 8:
					fc[i][0] = new Integer (1);
					fc[i][1] = ipfixLen;
					break;
				case 9:
					fc[i][0] = new Integer (14);
					fc[i][1] = ipfixLen;
					break;
				case 10:
					fc[i][0] = new Integer (3);
					fc[i][1] = ipfixLen;
					break;
				case 11:
					fc[i][0] = new Integer (7);
					fc[i][1] = ipfixLen;
					break;
				case 12:
					fc[i][0] = new Integer (2);
					fc[i][1] = ipfixLen;
					break;
				case 13:
					fc[i][0] = new Integer (15);
					fc[i][1] = ipfixLen;
					break;
				case 14:
					fc[i][0] = new Integer (4);
					fc[i][1] = ipfixLen;
					break;
				case 15:
					fc[i][0] = new Integer (16);
					fc[i][1] = ipfixLen;
					break;
				case 16:
					fc[i][0] = new Integer (12);
					fc[i][1] = ipfixLen;
					break;
				case 17:
					fc[i][0] = new Integer (13);
					fc[i][1] = ipfixLen;
					break;
				case 21:
					fc[i][0] = new Integer (10);
					fc[i][1] = ipfixLen;
					break;
				case 22:
					fc[i][0] = new Integer (9);
					fc[i][1] = ipfixLen;
					break;
				case 55:
					fc[i][0] = new Integer(17);
					fc[i][1] = ipfixLen;
					break;
				//enterprise-specific elements
				case 32896:
					// Case labels above 32767 match element numbers that still have the high bit
					// set, as read above.
					fc[i][0] = new Integer(76);
					fc[i][1] = ipfixLen;
					break;
				case 32897:
					fc[i][0] = new Integer(71);
					fc[i][1] = ipfixLen;
					break;
				case 32898:
					fc[i][0] = new Integer(81);
					fc[i][1] = ipfixLen;
					break;
				case 32900:
					fc[i][0] = new Integer(72);
					fc[i][1] = ipfixLen;
					break;
				case 32901:
					fc[i][0] = new Integer(19);
					fc[i][1] = ipfixLen;
					break;
				case 32909:
					fc[i][0] = new Integer(84);
					fc[i][1] = ipfixLen;
					break;
				case 32911:
					fc[i][0] = new Integer(86);
					fc[i][1] = ipfixLen;
					break;
				case 32912:
					fc[i][0] = new Integer(94);
					fc[i][1] = ipfixLen;
					break;
				case 32919:
					fc[i][0] = new Integer(73);
					fc[i][1] = ipfixLen;
					break;
				case 32924:
					fc[i][0] = new Integer(101);
					fc[i][1] = ipfixLen;
					break;
				case 32931:
					fc[i][0] = new Integer(110);
					fc[i][1] = ipfixLen;
					break;
				case 32932:
					fc[i][0] = new Integer(118);
					fc[i][1] = ipfixLen;
					break;
				case 32933:
					fc[i][0] = new Integer(111);
					fc[i][1] = ipfixLen;
					break;
				case 32936:
					fc[i][0] = new Integer(109);
					fc[i][1] = ipfixLen;
					break;
				case 32937:
					fc[i][0] = new Integer(105);
					fc[i][1] = ipfixLen;
					break;
				case 32968:
					fc[i][0] = new Integer(20);
					fc[i][1] = ipfixLen;
					break;
				case 32969:
					fc[i][0] = new Integer(25);
					fc[i][1] = ipfixLen;
					break;
				case 32970:
					fc[i][0] = new Integer(24);
					fc[i][1] = ipfixLen;
					break;
				case 32975:
					fc[i][0] = new Integer(26);
					fc[i][1] = ipfixLen;
					break;
				case 32977:
					fc[i][0] = new Integer(23);
					fc[i][1] = ipfixLen;
					break;
				case 32978:
					fc[i][0] = new Integer(27);
					fc[i][1] = ipfixLen;
					break;
				case 32983:
					fc[i][0] = new Integer(33);
					fc[i][1] = ipfixLen;
					break;
				case 32984:
					fc[i][0] = new Integer(34);
					fc[i][1] = ipfixLen;
					break;
				case 32985:
					fc[i][0] = new Integer(35);
					fc[i][1] = ipfixLen;
					break;
				case 32987:
					fc[i][0] = new Integer(36);
					fc[i][1] = ipfixLen;
					break;
				case 32988:
					fc[i][0] = new Integer(37);
					fc[i][1] = ipfixLen;
					break;
				case 32989:
					fc[i][0] = new Integer(38);
					fc[i][1] = ipfixLen;
					break;
				case 32990:
					fc[i][0] = new Integer(39);
					fc[i][1] = ipfixLen;
					break;
				case 32993:
					fc[i][0] = new Integer(54);
					fc[i][1] = ipfixLen;
					break;
				case 32994:
					fc[i][0] = new Integer(55);
					fc[i][1] = ipfixLen;
					break;
				case 32995:
					fc[i][0] = new Integer(56);
					fc[i][1] = ipfixLen;
					break;
				case 32996:
					fc[i][0] = new Integer(57);
					fc[i][1] = ipfixLen;
					break;
				case 32997:
					fc[i][0] = new Integer(58);
					fc[i][1] = ipfixLen;
					break;
				case 32998:
					fc[i][0] = new Integer(59);
					fc[i][1] = ipfixLen;
					break;
				case 32999:
					fc[i][0] = new Integer(60);
					fc[i][1] = ipfixLen;
					break;
				case 33000:
					fc[i][0] = new Integer(61);
					fc[i][1] = ipfixLen;
					break;
				case 33001:
					fc[i][0] = new Integer(62);
					fc[i][1] = ipfixLen;
					break;
				case 33002:
					fc[i][0] = new Integer(63);
					fc[i][1] = ipfixLen;
					break;
				case 33004:
					fc[i][0] = new Integer(30);
					fc[i][1] = ipfixLen;
					break;
				case 33006:
					fc[i][0] = new Integer(21);
					fc[i][1] = ipfixLen;
					break;
				case 33007:
					fc[i][0] = new Integer(31);
					fc[i][1] = ipfixLen;
					break;
				case 33009:
					fc[i][0] = new Integer(29);
					fc[i][1] = ipfixLen;
					break;
				case 33010:
					fc[i][0] = new Integer(53);
					fc[i][1] = ipfixLen;
					break;
				case 33011:
					fc[i][0] = new Integer(40);
					fc[i][1] = ipfixLen;
					break;
				case 33012:
					fc[i][0] = new Integer(41);
					fc[i][1] = ipfixLen;
					break;
				case 33013:
					fc[i][0] = new Integer(28);
					fc[i][1] = ipfixLen;
					break;
				case 33014:
					fc[i][0] = new Integer(32);
					fc[i][1] = ipfixLen;
					break;
				case 33017:
					fc[i][0] = new Integer(22);
					fc[i][1] = ipfixLen;
					break;
				case 33018:
					fc[i][0] = new Integer(67);
					fc[i][1] = ipfixLen;
					break;
				case 33019:
					fc[i][0] = new Integer(68);
					fc[i][1] = ipfixLen;
					break;
				case 33020:
					fc[i][0] = new Integer(69);
					fc[i][1] = ipfixLen;
					break;
				case 33021:
					fc[i][0] = new Integer(70);
					fc[i][1] = ipfixLen;
					break;
				case 33022:
					fc[i][0] = new Integer(98);
					fc[i][1] = ipfixLen;
					break;
				case 33023:
					fc[i][0] = new Integer(99);
					fc[i][1] = ipfixLen;
					break;
				case 33024:
					fc[i][0] = new Integer (42);
					fc[i][1] = ipfixLen;
					break;
				case 33025:
					fc[i][0] = new Integer (43);
					fc[i][1] = ipfixLen;
					break;
				case 33026:
					fc[i][0] = new Integer (44);
					fc[i][1] = ipfixLen;
					break;
				case 33027:
					fc[i][0] = new Integer (45);
					fc[i][1] = ipfixLen;
					break;
				case 33028:
					fc[i][0] = new Integer (46);
					fc[i][1] = ipfixLen;
					break;
				case 33029:
					fc[i][0] = new Integer (47);
					fc[i][1] = ipfixLen;
					break;
				case 33030:
					fc[i][0] = new Integer (48);
					fc[i][1] = ipfixLen;
					break;
				case 33031:
					fc[i][0] = new Integer (49);
					fc[i][1] = ipfixLen;
					break;
				case 33032:
					fc[i][0] = new Integer (50);
					fc[i][1] = ipfixLen;
					break;
				case 33033:
					fc[i][0] = new Integer (51);
					fc[i][1] = ipfixLen;
					break;
				case 33034:
					fc[i][0] = new Integer (52);
					fc[i][1] = ipfixLen;
					break;
				case 33088:
					fc[i][0] = new Integer(64);
					fc[i][1] = ipfixLen;
					break;
				case 33092:
					fc[i][0] = new Integer(65);
					fc[i][1] = ipfixLen;
					break;
				case 33093:
					fc[i][0] = new Integer(66);
					fc[i][1] = ipfixLen;
					break;
				default:
					// Unmapped elements get code 0 but keep their length.
					fc[i][0] = new Integer(0);
					fc[i][1] = ipfixLen;
					break;
				}						
			}
			//add vendorDefinedIpfixId to template entry
			fc[fieldCount][0] = vendorDefinedIpfixId;
			//enterprise number marker for the template entry
			fc[fieldCount][1] = 5951;
			// A template already stored under the same key is replaced.
			ipfixTemplateHash.put(templateKey, fc);
		}
		return noOfTemplates;
	}
}
