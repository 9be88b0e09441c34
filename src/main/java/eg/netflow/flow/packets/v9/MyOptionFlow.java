/*
 * Parses the records of one option data set from a router's export packet and keeps a per-router
 * table of application ids and names in a properties file. The constructor looks up the field
 * layout that MyOptionTemplateManager built from the matching template and loads the router's file
 * with its stored "Inc" value. It then walks each record, pulling out the incarnation (code 2),
 * application id (code 3) and application name (code 4), and passes them to updateAppnameMappings,
 * which rewrites the file.
 */
package eg.netflow.flow.packets.v9;

import eg.netflow.flow.collector.Collector;
import eg.netflow.utils.Params;
import eg.netflow.utils.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Properties;

public class MyOptionFlow{
	   
	    /**
	     * The constructor appends the router IP and the extension to this directory path, so after
	     * construction it names one file, and updateAppnameMappings writes to that file.
	     */
	    public String PropFilePath = Params.path+"/config/optionTemplates/";
	    private static final String PROP_FILE_EXT = ".properties";
	    /**
	     * Holds the router's stored mappings plus the "Inc" key: it is loaded once in the
	     * constructor, added to for each saved record, and cleared when parsing ends.
	     */
	    Properties property = new Properties();
	    
	    MyOptionTemplateManager optionTemplate = MyOptionTemplateManager.getInstance();
	    Hashtable  appnameMapping = new Hashtable();
	    
	    /**
	     * templateID must be the manager's key, built from router IP, observation domain and
	     * template id joined by underscores; bufloc points at the set's 2-byte length, and the
	     * records are read directly after it.
	     */
	    public MyOptionFlow(String routerIP,String templateID,byte buf[],int bufloc)
	    {
	        long oldinc = 0;
	        int i = 0;
	        int fieldCount = 0;
	        long incarnation = 0;
	        long appid= 0;
	        String appname="-";
	        long setLength = Util.to_number(buf, bufloc, 2);
	        bufloc+=2;
	        
	        // An unknown or empty template ends parsing before the directory or file is touched.
	        Integer template[][] = optionTemplate.getTemplate(templateID);
	        if(template == null || template.length<=0)
	        {
	            return;
	        }
	        
	        try{
	            File dir = new File(PropFilePath);
	            if(!Files.exists(dir.toPath()))
	            {
	            	Files.createDirectory(dir.toPath());
	            }
	            PropFilePath += routerIP + PROP_FILE_EXT;
	            File file = new File(PropFilePath);
	            // oldinc is the incarnation last stored for this router; if the file has no
	            // readable "Inc", the exception below leaves it at 0 while any other loaded keys
	            // remain.
	            if(file.exists())
	            {
	                InputStream input = new FileInputStream(file);
	                property.load(input);
	                input.close();
	                oldinc = Long.parseLong(property.getProperty("Inc"));
	            }
	            else
	            {
	                file.createNewFile();
	            }
	        }
	        catch(Exception e)
	        {
	            // Failures here are printed only in debug mode, and parsing goes on without the
	            // stored value.
	            if(Collector.debug)
	            {
	                System.err.println("Exception has occured while reading Inc property from " + PropFilePath);
	            }
	        }
	        
	        // Bytes consumed so far in the set. It starts at 4 because setLength also counts the
	        // header bytes ahead of the records.
	        int c = 4;
	        // Stops when fewer bytes remain in the set than the template has fields, so a trailing
	        // remainder that short is not read as a record.
	        records:
	        while (c < setLength && setLength - c >= template.length)
	        {
	            int recordStart = c;
	            fieldCount = template.length;
	            incarnation = 0;
	            appid = 0;
	            appname = "-";
	            
	            // Fields are read in template order; entries the manager left null, for field
	            // types it did not map, are passed over without reading any bytes.
	            for (i = 0; i < fieldCount; i++)
	            {
	                if(template[i][0] == null || template[i][1] == null)
	                {
	                    continue;
	                }
                    
	                try
	                {
	                    int ot = template[i][0];
	                    int ol = template[i][1];
	                    
	                    // 65535 marks a variable-length field; any other length is read as a
	                    // number of that many bytes, and only codes 2 and 3 are kept.
	                    if (ol != 65535){
	                        // Ends the whole set, not just this record, when the field would run
	                        // past the buffer.
	                        if (ol > buf.length - bufloc)
	                        {
	                            break records;
	                        }
	                    	long fieldValue = Util.to_number(buf, bufloc, ol);
	                        c += ol;
	                        bufloc += ol;
	                        if(ot==2){
	                            incarnation = fieldValue;
	                        }
	                        else if(ot == 3){
	                            appid = fieldValue;
	                        }
	                    }
	                    else
	                    {
	                        // variable-length field: 1-byte length, or 255 followed by a 2-byte length
	                        if (bufloc >= buf.length)
	                        {
	                            break records;
	                        }
	                        ol = (int)Util.to_number(buf, bufloc, 1);
	                        c += 1;
	                        bufloc += 1;
	                        // A first byte of 255 means the real length is in the next two bytes,
	                        // so the prefix takes 3 bytes instead of 1; both c and bufloc count
	                        // it.
	                        if(ol >= 255)
	                        {
	                            if (2 > buf.length - bufloc)
	                            {
	                                break records;
	                            }
	                            ol = (int)Util.to_number(buf, bufloc, 2);
	                            c += 2;
	                            bufloc += 2;
	                        }
	                        if (ol > buf.length - bufloc)
	                        {
	                            break records;
	                        }
	                        if(ot == 4)
	                        {
	                            appname = Util.toStringFromBytes( buf, bufloc, ol);
	                        }
	                        bufloc += ol;
	                        c += ol;
	                    }
	                }
	                catch(ArrayIndexOutOfBoundsException e)
	                {
	                    // A bounds error in one field is printed, and the loop moves on to the
	                    // next field.
	                    e.printStackTrace();
	                }
	            }
	            
	            // A record that consumed no bytes would repeat forever, so parsing stops here.
	            if (c == recordStart)
	            {
	                break;
	            }
	            
	            // With a loaded file, a record is saved only if its incarnation is nonzero and
	            // differs from the stored one. oldinc is not refreshed inside the loop, so with a
	            // stored Inc of 5, two records carrying 6 are both saved. With an empty file, the
	            // first record is saved whatever its incarnation, and that makes property
	            // non-empty for the rest.
	            if(!property.isEmpty())
	            {
	                if(incarnation != 0 && oldinc != incarnation)
	                {
	                    updateAppnameMappings(incarnation,appid,appname);
	                }
	            }
	            else
	            {
	                updateAppnameMappings(incarnation,appid,appname);
	            }
	            
	        }
	        
	        // Only the in-memory copy is dropped; the file keeps what was stored.
	        property.clear();
	    }
	    
	    /**
	     * Sets "Inc" and the appid key, then writes every property back and replaces the file's
	     * contents, so each saved record rewrites the whole file; an id seen again overwrites its
	     * earlier name.
	     */
	    private void updateAppnameMappings(long incarnation,long appid, String appname)
	    {
	        try
	        {    
	            property.setProperty("Inc",Long.toString(incarnation));
	            property.setProperty(Long.toString(appid),appname);
	            OutputStream output = new FileOutputStream(PropFilePath);

	            // save properties to the router's mapping file
	            property.store(output,"NetScaler Web Application ID-Name mapping");
	            output.close();
	        }
	        catch(IOException e)
	        {
	            // On a write error the mapping stays in memory and is written by the next
	            // successful save in this constructor.
	            e.printStackTrace();
	        }
	        
	    }
}
