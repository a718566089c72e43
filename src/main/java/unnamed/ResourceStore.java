/*
 * Loads bundled resources and keeps data in MIDP record stores. Resource reads go from
 * readDecrypted to readResource: the file name gains a "_" prefix, the whole stream is read into a
 * byte array of exact size, and the first 64 bytes are XORed with xorKey. The result is returned
 * as bytes, a stream or a PNG image. The record methods open a store by name without creating it,
 * do one add, replace or read, and close it again, so resetRecordStore must have created the store
 * first. Ints are stored as four little-endian bytes each. Most failures are printed and turned
 * into false, null, 0 or nothing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ResourceStore
{
	/////////////////////////////////////////////////////////////////////////
	private static byte xorKey = 97;

  	private static byte[] readResource(String filename)
  	{
		InputStream in = null;
    		try
   		{
      			in = "".getClass().getResourceAsStream(filename);
      			DataInputStream dataIn = new DataInputStream(in);
      
      			int bufferSize = dataIn.available(); // Bytes reported as available in the stream
      			// available() is only an estimate; a value of 0 or less falls back to 22K, and the
      			// loop below grows the buffer anyway.
      			if (bufferSize <= 0) bufferSize = 22 * 1024; // Checks to ensure there is a buffer, default to 22K
      			byte[] buffer = new byte[bufferSize]; // Allocates buffer
		   
		      	int nextByte = 0; // Reads in data from the file
		      	int totalRead = 0; // Keeps track of the length
      			while ((nextByte = dataIn.read()) != -1)
  	 		{
				// Doubling keeps copying cheap: with an estimate of 100 and 150 bytes of data, the
				// buffer grows to 200 at byte 100 and is trimmed to 150 below.
				if (totalRead == bufferSize) // Grows the buffer when the estimate was short
				{
					byte[] largerBuffer = new byte[bufferSize *= 2];
					System.arraycopy(buffer, 0, largerBuffer, 0, totalRead);
					buffer = largerBuffer;
				}
      		   		buffer[totalRead] = (byte)nextByte;
				totalRead++; // Increments length by one
   		   	}
		      	// Checks to make sure buffer is the same size as input
      			// If the input is not the same size, create a new array of the correct size
      			if (bufferSize != totalRead)
       		{
         			byte[] newBuffer = new byte[totalRead]; 
         			System.arraycopy(buffer, 0, newBuffer, 0, totalRead);
         			buffer = newBuffer;
      			}

      			return buffer;
   		}
   		catch (Exception e)
   		{
      			e.printStackTrace();
   		}     
		finally
		{
			// Runs on success and on failure; a close error, including one from a stream that
			// never opened, is ignored.
			try { in.close(); } catch (Exception e) {}
		}

   		// Reached only after an exception, so callers get null.
   		return null;
	}
	
	public static InputStream openStream(String resourceName)
	{
		// Wraps the whole decoded resource in memory; nothing is read lazily.
		return new ByteArrayInputStream(readDecrypted(resourceName));
	}
	
	public static byte[] loadBytes(String resourceName)
	{
    		return readDecrypted(resourceName);
	}
	
  	public static Image loadImage(String resourceName)
  	{
    		// Bare names are made absolute and given ".png": "logo" becomes "/logo.png" and is
    		// read from "/_logo.png". Both checks look anywhere in the name, so "a/b" gets no
    		// leading slash.
    		if (resourceName.indexOf("/") < 0)
    		{
    		   	resourceName = "/" + resourceName;
    		}
    		
    		if (resourceName.indexOf(".png") < 0)
    		{
    		   	resourceName = resourceName + ".png";
    		}

		byte[] data = readDecrypted(resourceName);
 		return Image.createImage(data, 0, data.length);
 	}
	
	private static byte[] readDecrypted(String resourceName)
	{
		// The "_" goes after the last '/': "/img/a.png" reads "/img/_a.png", and with no slash the
		// index -1 puts it at the front.
		int slashIndex = resourceName.lastIndexOf('/');
	    		
		// Stored resources carry a "_" prefix on the file name
		byte[] buffer = readResource(resourceName.substring(0, slashIndex + 1) + "_" + resourceName.substring(slashIndex + 1));
		
		// Only the first 64 bytes are XOR-obfuscated
		for(int i = 0; (i < 16 * 4) && (i < buffer.length); i++)
		{
			// Resources shorter than 64 bytes are XORed over their whole length; all later bytes
			// are returned as stored.
			buffer[i] ^= xorKey;
	 	}
			
		return buffer;
	}
	
	/////////////////////////////////////////////////////////////////////////
	public static void resetRecordStore(String recordStoreName)
	{
          	try
          	{
			// Ends with an empty store of this name whether or not one existed: a listed store is
			// deleted first, then openRecordStore with create set builds a new one.
			String[] recordStoreNames = RecordStore.listRecordStores();
			for (int i = 0; (recordStoreNames != null && i < recordStoreNames.length); i++)
			{
                 		if (recordStoreNames[i].equals(recordStoreName))
                 		{
					try
					{
						// The list is read again before deleting, and the break stops after the
						// first match.
						String[] currentNames = RecordStore.listRecordStores();
						for (int j = 0; j < currentNames.length; j++)
						{
			   				if(currentNames[j].equals(recordStoreName))
			   				{
			      					RecordStore.deleteRecordStore(recordStoreName);
			    					break;
			   				}
			 			}
			   		}
			        	catch (Exception e)
			   		{
			   			e.printStackTrace();
			   		}
			   	}
			}

			// Closed straight after creation so no handle stays open; the record methods reopen
			// the store by name.
			RecordStore rs = RecordStore.openRecordStore(recordStoreName, true);
			rs.closeRecordStore();
        	}
        	catch (Exception e)
        	{
           		e.printStackTrace();
        	}
     	}   

     	public static boolean recordStoreExists(String recordStoreName)
     	{
     	    	RecordStore rs;
     	    	boolean result = false;
        	try
        	{
           		// Opening without create throws when the store is missing, which the empty catch
           		// turns into false. result is set before closing, so a close failure still reports
           		// true.
           		rs = RecordStore.openRecordStore(recordStoreName, false);
           		if (rs != null) result = true;
           		rs.closeRecordStore();
        	}
        	catch (Exception e)
        	{
        	}
        	return result;
     	}   
     
	/////////////////////////////////////////////////////////////////////////
	//
	//
	// APPENDING RECORDS
	//
	//
	/////////////////////////////////////////////////////////////////////////
	public static boolean appendRecord(String recordStoreName, byte record[])
	{
    		RecordStore mRecordStore = null;
    		try
    		{
       			// Opens without create, so the store must already exist; a missing store lands in
       			// the catch and returns false.
       			mRecordStore = RecordStore.openRecordStore(recordStoreName, false);
       			// Adds a record as a byte array to record store
       			mRecordStore.addRecord(record, 0, record.length);
       			// Closes the record store
       			mRecordStore.closeRecordStore();
            
       			return true;
    		}
    		catch(Exception e)
    		{
      			e.printStackTrace();
      			// mRecordStore can still be null here; the resulting exception is swallowed along
      			// with any close error.
      			try { mRecordStore.closeRecordStore(); } catch (Exception closeError) {}
      			return false;
    		}
	}
   
	public static boolean appendRecords(String recordStoreName, byte[][] input)
	{
    		RecordStore mRecordStore = null;
    		try
    		{
       			mRecordStore = RecordStore.openRecordStore(recordStoreName, false);
			
       			// Rows are joined row by row, each taken as input[0].length long: two rows of 3
       			// give 6 bytes, with byte 4 coming from input[1][1]. An empty input throws and
       			// returns false.
       			byte[] record = new byte[input.length * input[0].length];
			for(int j = 0; j < record.length; j++) {
				record[j] = input[j / input[0].length][j % input[0].length];
			}
			
       			// Adds a record as a byte array to record store
       			mRecordStore.addRecord(record, 0, record.length);
       			// Closes the record store
       			mRecordStore.closeRecordStore();
            
       			return true;
    		}
    		catch(Exception e)
    		{
      			e.printStackTrace();
      			try { mRecordStore.closeRecordStore(); } catch (Exception closeError) {}
      			return false;
    		}
	}
   
   	public static void appendInt(String recordStoreName, int input)
   	{
 		RecordStore mRecordStore = null;
 		try
 		{
			mRecordStore = RecordStore.openRecordStore(recordStoreName, false);
			
			byte[] bytes = new byte[4];
		
			for(int i = 0; i < bytes.length; i++)
			{
	   			// Byte i holds bits 8i to 8i+7, least significant first, so 0x01020304 is stored
	   			// as 04 03 02 01.
	   			byte intByte = (byte)(input >> (i << 3));
	   			bytes[i] = intByte;
			}

   			// Adds a record as a byte array to record store
   			mRecordStore.addRecord(bytes, 0, bytes.length); 
   			// Closes the record store
   			mRecordStore.closeRecordStore();
			
 		}
 		catch(Exception e)
 		{
  			e.printStackTrace();
  			try { mRecordStore.closeRecordStore(); } catch (Exception closeError) {}
 		}
    	}
    
   	public static void appendInts(String recordStoreName, int[] input)
   	{
 		RecordStore mRecordStore = null;
 		try
 		{
			mRecordStore = RecordStore.openRecordStore(recordStoreName, false);
			
			// Each int becomes 4 little-endian bytes and the rows are laid end to end, so n ints
			// make one record of 4n bytes.
			byte[][] record = new byte[input.length][4];
		
			for (int i = 0; i < record.length; i++)
			{
				for (int j = 0; j < record[i].length; j++)
				{
					byte intByte = (byte)(input[i] >> (j << 3));
					record[i][j] = intByte;
				}
			}
			
			byte[] output = new byte[input.length << 2];

			for(int i = 0; i < output.length; i++)
			{
				output[i] = record[i / 4][i % 4];
			}

   			// Adds a record as a byte array to record store
   			mRecordStore.addRecord(output, 0, output.length); 
   			// Closes the record store
   			mRecordStore.closeRecordStore();
			
 		}
 		catch(Exception e)
 		{
  			e.printStackTrace();
  			try { mRecordStore.closeRecordStore(); } catch (Exception closeError) {}
 		}
    	}
	
	/////////////////////////////////////////////////////////////////////////
	//
	//
	// READING RECORDS
	//
	//
	/////////////////////////////////////////////////////////////////////////
	public static byte[] readRecord(String recordStoreName, int recordNumber)
	{
    		RecordStore rs = null;
    		try
    		{
      	     		rs = RecordStore.openRecordStore(recordStoreName, false);
      	     		
			// RMS record IDs start at 1; an unknown ID throws and the method returns null.
			byte[] record = rs.getRecord(recordNumber);
			
			rs.closeRecordStore();
      	     		return record;
      	     	}
    		catch(Exception e)
    		{
       			e.printStackTrace();
       			try { rs.closeRecordStore(); } catch (Exception closeError) {}
       			return null;
    		}
	}
	
	public static void setRecord(String recordStoreName, int recordNumber, byte[] input)
	{
    		RecordStore mRecordStore = null;
    		try
    		{
       			mRecordStore = RecordStore.openRecordStore(recordStoreName, false);
			
			// Replaces a record of the record store with a byte array
			mRecordStore.setRecord(recordNumber, input, 0, input.length); 
			// Closes the record store
			mRecordStore.closeRecordStore();
    		}
    		catch(Exception e)
    		{
      			e.printStackTrace();
      			try { mRecordStore.closeRecordStore(); } catch (Exception closeError) {}
    		}
	}   
   
	public static void setRecords(String recordStoreName, int recordNumber, byte[][] input)
	{
    		RecordStore mRecordStore = null;
    		try
    		{
       			mRecordStore = RecordStore.openRecordStore(recordStoreName, false);
			
       			// Flattened as in appendRecords before replacing record recordNumber.
       			byte[] record = new byte[input.length * input[0].length];
			for(int j = 0; j < record.length; j++) {
				record[j] = input[j / input[0].length][j % input[0].length];
			}
			
       			// Replaces a record of the record store with a byte array
       			mRecordStore.setRecord(recordNumber, record, 0, record.length);
       			// Closes the record store
       			mRecordStore.closeRecordStore();
    		}
    		catch(Exception e)
    		{
      			e.printStackTrace();
      			try { mRecordStore.closeRecordStore(); } catch (Exception closeError) {}
    		}
	}   
   
	public static byte[][] readRecordRows(String recordStoreName, int recordNumber, int rowLength)
	{
    		RecordStore rs = null;
    		try
    		{
       			rs = RecordStore.openRecordStore(recordStoreName, false);
       			byte[] record = rs.getRecord(recordNumber);
       			rs.closeRecordStore();
			
			// Integer division drops a trailing partial row: 10 bytes with rowLength 4 give 2 rows
			// and lose the last 2 bytes. A rowLength of 0 throws and returns null.
			byte[][] data = new byte[record.length / rowLength][rowLength];
			for (int i = 0; i < data.length; i++)
			{
				for (int j = 0; j < data[i].length; j++)
				{
					data[i][j] = record[i * rowLength + j];
				}
			}
       			
			return data;
       		}
    		catch(Exception e)
    		{
       			e.printStackTrace();
       			try { rs.closeRecordStore(); } catch (Exception closeError) {}
       			return null;
    		}
	}     

	public static int[] readInts(String recordStoreName, int recordNumber)
	{
    		RecordStore rs = null;
    		try
    		{
       			rs = RecordStore.openRecordStore(recordStoreName, false);
			
      	     		byte[] record = rs.getRecord(recordNumber);
			
			rs.closeRecordStore();
			
			// Reads the layout appendInts and setInts write, 4 bytes per int; bytes after the last
			// whole group of 4 are ignored.
			byte[][] rows = new byte[record.length / 4][4];

			for(int i = 0; i < rows.length; i++)
			{
				for(int j = 0; j < rows[i].length; j++)
				{
					rows[i][j] = record[(i << 2) + j];
				}
			}

			int[] data = new int[rows.length];
			
			for(int i = 0; i < data.length; i++)
			{
				for(int j = 0; j < rows[i].length; j++)
				{
	       				// The mask removes sign extension from negative bytes: byte 0xFF at j = 0
	       				// gives (-1) & 255 = 255. The masked parts never overlap, so += acts like
	       				// OR.
	       				data[i] += ((rows[i][j] << (j * 8)) & (255 << (j * 8)));
	       			}
			}

			return data;
    		}
    		catch(Exception e)
    		{
      			e.printStackTrace();
      			try { rs.closeRecordStore(); } catch (Exception closeError) {}
      			return null;
    		}
	}
	   
	public static void setInts(String recordStoreName, int recordNumber, int[] input)
	{
    		RecordStore mRecordStore = null;
    		try
    		{
       			mRecordStore = RecordStore.openRecordStore(recordStoreName, false);

			byte[][] record = new byte[input.length][4];
		
			for (int i = 0; i < record.length; i++)
			{
				for (int j = 0; j < record[i].length; j++)
				{
					byte intByte = (byte)(input[i] >> (j << 3));
					record[i][j] = intByte;
				}
			}

			// Same layout as appendInts; setRecord replaces the record's whole content, so its
			// length follows the new array.
			byte[] output = new byte[input.length << 2];

			for(int i = 0; i < output.length; i++)
			{
				output[i] = record[i / 4][i % 4];
			}

   			// Replaces a record of the record store with a byte array
   			mRecordStore.setRecord(recordNumber, output, 0, output.length);
   			// Closes the record store
   			mRecordStore.closeRecordStore();
    		}
    		catch(Exception e)
    		{
      			e.printStackTrace();
      			try { mRecordStore.closeRecordStore(); } catch (Exception closeError) {}
    		}
	}
   
	public static int readInt(String recordStoreName, int recordNumber)
	{
    		RecordStore rs = null;
    		try
    		{
       			rs = RecordStore.openRecordStore(recordStoreName, false);
			byte[] record = rs.getRecord(recordNumber);
			rs.closeRecordStore();
		
			// A stored zero, an empty record and any failure all return 0.
			if(record != null)
			{
				int data = 0;
       				for(int i = 0; i < record.length; i++)
       				{
   		   			// Adds each byte at 8 bits per position, least significant first and masked as
   		   			// in readInts: bytes 04 03 02 01 give 0x01020304.
   		   			data += ((record[i] << (i * 8)) & (255 << (i * 8)));
   		   		}
       			
       				return data;
       			}
			return 0;
       		}
    		catch(Exception e)
    		{
       			e.printStackTrace();
       			try { rs.closeRecordStore(); } catch (Exception closeError) {}
       			return 0;
    		}
	}
   
   	public static void setInt(String recordStoreName, int recordNumber, int input)
   	{
 		RecordStore mRecordStore = null;
 		try
 		{
			mRecordStore = RecordStore.openRecordStore(recordStoreName, false);

			byte[] bytes = new byte[4];
		
			for(int i = 0; i < bytes.length; i++)
			{
	   			// Same little-endian encoding as appendInt, but it replaces record recordNumber
	   			// instead of adding a new one.
	   			byte intByte = (byte)(input >> (i << 3));
	   			bytes[i] = intByte;
			}

   			// Replaces a record of the record store with a byte array
   			mRecordStore.setRecord(recordNumber, bytes, 0, bytes.length);
   			// Closes the record store
   			mRecordStore.closeRecordStore();
			
 		}
 		catch(Exception e)
 		{
  			e.printStackTrace();
  			try { mRecordStore.closeRecordStore(); } catch (Exception closeError) {}
 		}
    	}
}
