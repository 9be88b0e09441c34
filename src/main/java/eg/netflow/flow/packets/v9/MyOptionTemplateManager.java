/*
 * Builds and shares the field layouts of the option templates that routers send, which
 * MyOptionFlow uses to read data records. addTemplate walks one template set, turns each
 * template's field list into an array of [internal code, length] pairs, and stores it under a
 * router, domain and template id key. getTemplate returns that array, or null when there is none.
 * The whole program shares one instance through getInstance.
 */
package eg.netflow.flow.packets.v9;

import eg.netflow.utils.Util;

import java.util.Hashtable;

/**
 * Shared store of option templates. Each key is routerIp_observationDomainId_templateId, so lookups
 * must build the same string.
 */
public class MyOptionTemplateManager{

	    public static MyOptionTemplateManager templateManager = null;
	    /**
	     * Maps each key to its Integer[n][2] layout; a later template with the same key replaces
	     * the earlier one.
	     */
	    Hashtable optionTemplateHash = new Hashtable();

	    /**
	     * Synchronized so that concurrent first calls create only one instance.
	     */
	    public static synchronized MyOptionTemplateManager getInstance()
	    {
	        if (templateManager == null)
	            templateManager = new MyOptionTemplateManager();
	        return templateManager;
	    }

	    /**
	     * bufloc points at the set header: a 2-byte id, then a 2-byte length that includes the
	     * header itself, which is why c starts at 4.
	     */
	    public void addTemplate( String routerIp,long observationDomainId,byte buf[],int bufloc)
	    {
	    	try
	        {
	            
	            int pos = bufloc + 2;
	            int length = (int)Util.to_number(buf, pos, 2);
	            pos +=2;
	            String key;
	            int c = 4;
	            
	            while (c < length)
	            {
	                // Each template opens with 6 bytes: the template id, the field count and the
	                // scope field count.
	                int tid = (int)Util.to_number(buf, pos, 2);
	                key = routerIp + "_" + observationDomainId + "_" + tid;
	                int num_fields = (int)Util.to_number(buf, pos + 2, 2);
	                // c counts the 6-byte template header plus 4 bytes per field spec, so 3 plain
	                // fields add 18; each enterprise field adds 4 more below.
	                c += num_fields * 4 + 4;
	                int scopes = (int)Util.to_number(buf, pos + 4, 2);
	                pos += 6;
	                c += 2;
	                // Stops when the field specs would run past the buffer.
	                if (num_fields * 4 > buf.length - pos)
	                {
	                    break;
	                }
	                Integer[][] fields = new Integer[num_fields][2];
	                for (int i = 0; i < num_fields; i++)
	                {
	                    int ft = (int)Util.to_number(buf, pos, 2);
	                    Integer fieldLength = new Integer((int)Util.to_number(buf, pos + 2, 2));
	                    pos += 4;

	                    // enterprise-specific field types carry a 4-byte enterprise number
	                    if (ft > 32767)
	                    {
	                        // The enterprise number is skipped and not stored, so fields are
	                        // matched on type alone.
	                        int enterprise = (int)Util.to_number(buf, pos, 4);
	                        pos += 4;
	                        c += 4;
	                    }
	                    // Only five types get an internal code from 1 to 5 along with their
	                    // length; any other type leaves both slots null, and MyOptionFlow skips
	                    // those.
	                    switch (ft)
	                    {
	                        case 32918: //incarnation number
	                            fields[i][0] = new Integer(2);
	                            fields[i][1] = fieldLength;
	                            break;
	                        case 32919: //application id
	                            fields[i][0] = new Integer(3);
	                            fields[i][1] = fieldLength;
	                            break;
	                        case 32920: //application name
	                            fields[i][0] = new Integer(4);
	                            fields[i][1] = fieldLength;
	                            break;
	                        case 32935:
	                            fields[i][0] = new Integer(5);
	                            fields[i][1] = fieldLength;
	                            break;
	                        case 149:
	                            fields[i][0] = new Integer(1);
	                            fields[i][1] = fieldLength;
	                            break;
	                    }
	                }
	                optionTemplateHash.put(key, fields);
	            }
	        }
	        catch (Exception e)
	        {
	            // Any failure ends this set; templates stored before it stay in the table.
	            e.printStackTrace();
	            System.out.println("Exception-" + e);
	        }
	    }

	    /**
	     * Returns the live table, so callers see later additions and can change its entries.
	     */
	    public Hashtable getTemplates()
	    {
	        return optionTemplateHash;
	    }

	    /**
	     * Returns null for a missing key, and MyOptionFlow then parses nothing.
	     */
	    public Integer[][] getTemplate(String templateKey)
	    {
	        if(optionTemplateHash.containsKey(templateKey) == true)
	        {
	            return (Integer[][]) optionTemplateHash.get(templateKey);
	        }
	        else
	        {
	            return null;
	        }
	    }
}
