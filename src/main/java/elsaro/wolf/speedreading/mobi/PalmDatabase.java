/*
 * Indexes records by file offset: reads the 8-byte type at 60 and the count at 76, then one 8-byte
 * entry per record, of which only the first four bytes are kept.
 */
package elsaro.wolf.speedreading.mobi;

import java.io.FileNotFoundException;
import java.io.IOException;

class PalmDatabase {
    final MobiFile owner;
    short recordCount;
    int[] recordOffsets;
    String type;
    public PalmDatabase(MobiFile parent){
    	owner = parent;
    	try {
			type  =  new String(owner.readBytes(60, 8));
			owner.raf.seek(76);
			recordCount = owner.raf.readShort();
			if (recordCount < 0) {
				throw new IOException("Invalid record count");
			}
			// One extra slot holds the end offset, so readRecord can use index+1 for every record.
			recordOffsets = new int[recordCount + 1];
			for (int i = 0; i < recordCount; i++) {
			    recordOffsets[i] = owner.raf.readInt();
			    owner.raf.readInt();
			}
			recordOffsets[recordCount] = (int) owner.raf.length();// the last record ends at the end of the file
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }


    final byte[] readRecord(int recordIndex) throws IOException
    {
        // Length is the gap to the next offset; if the offsets were never built, every call ends
        // here.
        if (recordOffsets == null || recordIndex < 0 || recordIndex >= recordCount) {
            throw new IOException("Invalid record index");
        }
        int recStart = recordOffsets[recordIndex];
        int recEnd = recordOffsets[recordIndex + 1];
        return owner.readBytes(recStart, recEnd-recStart);
    }
}
