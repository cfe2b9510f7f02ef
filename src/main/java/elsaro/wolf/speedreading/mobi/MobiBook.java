/*
 * Takes the book's first record as its header and accepts it when bytes 16..20 carry the expected
 * tag or the database type marks plain text. It then reads record count, compression code,
 * encoding and DRM flag from fixed offsets. readContent loads Huffman tables when needed, then
 * strips, decompresses and joins every text record before turning the bytes into a string.
 * readTitle slices the title from the same header.
 */
package elsaro.wolf.speedreading.mobi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

class MobiBook {
    PalmDatabase database;
    int firstRecord;
    final MobiFile owner;
    boolean isPlainText;
    byte[] header;
    int encryptionType;
    int drmFlag;
    String encoding;
    private int compressionType;
    HuffCdicDecoder decompressor;
    int recordCount;
    public MobiBook(MobiFile parent,PalmDatabase database,int firstRecord) throws IOException {
        owner = parent;
        this.database = database;
        this.firstRecord = firstRecord;
        header = database.readRecord(this.firstRecord);

        if(header.length > 20 && MobiFile.decodeString(header,16,20,"UTF-8").equals("MOBI")){
            isPlainText = false;
        } else if(database.type.equals("TEXtREAd")) {
            isPlainText = true;
        } else {
            throw new IOException("Unknown File Format");
        }

        if(isPlainText && hasExtraFlags()){

        }

        recordCount = MobiFile.readUnsignedShort(header, 8);
        compressionType = MobiFile.readUnsignedShort(header,0);

        decompressor = new HuffCdicDecoder(compressionType);
        //encoding stuff
        if(MobiFile.readInt(header,28)  == 1252)
            encoding = "CP1252";
        else
            encoding = "UTF-8";

        encryptionType = MobiFile.readInt(header, 36);
        drmFlag = MobiFile.readUnsignedShort(header,12);

    }

    final String readContent() throws IOException {
        int extraStrip = 0;
        int removeLast=0;
        if (database.type.equals("BOOKMOBI")) {
            int headerLength = MobiFile.readInt(header,20);
            int extraFlagsVersion = MobiFile.readInt(header,104);

            // Only newer headers carry extra flags at 242: bit 0 sets removeLast and each set bit
            // above it adds one trailing entry; e.g. 0x0007 gives removeLast 1 and extraStrip 2.
            if (headerLength >= 228 && extraFlagsVersion >= 5) {
                int extra_flags = MobiFile.readUnsignedShort(header,242);
                removeLast = extra_flags & 0x01;
                while(extra_flags > 1) {
                    if((extra_flags & 0x02) != 0)
                        extraStrip++;
                    extra_flags = (short) (extra_flags >> 1);
                }
            }
        }

        if(compressionType == 17480){
            // Both fields count from firstRecord: the first record holds the Huffman header, and
            // the following huffRecords-1 records hold dictionary parts, loaded in order.
            int huffRecord = MobiFile.readInt(header,112);
            int huffRecords = MobiFile.readInt(header, 116);
            huffRecord = firstRecord + huffRecord;
            decompressor.loadHuffHeader(database.readRecord(huffRecord));

            for(int i=1;i<huffRecords;i++){
                decompressor.loadCdicHeader(database.readRecord(huffRecord + i));
            }
        }
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        // Text records follow the header, and progress runs up to 10000; e.g. record 3 of 12
        // reports 2500. Bytes become text only after all records are joined, so a character split
        // across records still decodes.
        for(int i=1;i<=recordCount;i++){
            if(owner.listener!= null)
                owner.listener.publish(0,i*10000/recordCount);
            byte[] record = database.readRecord(firstRecord+i);
            record = stripTrailingEntries(record, extraStrip, removeLast);
            bs.write(decompressor.decompress(record));
        }
        System.out.println(bs.size());
        return bs.toString(encoding);
    }
    /**
     * Reads a size from the last four bytes, seven bits per byte; a byte with its top bit set
     * restarts the count, so ending bytes 0x81 0x05 give 133. Expects at least four bytes.
     */
    private short getTrailingEntrySize(byte[] record) {
        int size = 0;
        for (int i = record.length - 4; i < record.length; i++) {
            if ((MobiFile.toUnsignedByte(record[i]) & 0x80) != 0) {
                size = 0;
            }
            size = (size << 7) | (MobiFile.toUnsignedByte(record[i]) & 0x7F);
        }
        return (short) size;
    }
    private byte[] stripTrailingEntries(byte[] record, int extraStrip,int removeLast) {
        byte[] retVal = record;
        for (int i = 0; i < extraStrip; i++) {
            final short entrySize = getTrailingEntrySize(retVal);
            retVal = Arrays.copyOf(retVal,retVal.length - entrySize);
        }
        // The multibyte entry is measured from whatever byte is last once the other entries are
        // gone: its low two bits plus one.
        if (removeLast != 0) {
            final int entrySize = (MobiFile.toUnsignedByte(retVal[retVal.length-1]) & 0x3) + 1;
            retVal = Arrays.copyOf(retVal,retVal.length - entrySize);
        }
        return retVal;
    }
    private boolean hasExtraFlags() {
        return firstRecord != 0 || encryptionType == 8;
    }

    final boolean hasDrm(){
        return drmFlag != 0;
    }

    public String readTitle() throws UnsupportedEncodingException {
        int titleOffset = MobiFile.readInt(header,84);
        int titleLength = MobiFile.readInt(header,88);
        // Clamps an overlong title to the header end: offset 400 and length 200 in a 500-byte
        // header end at 500.
        int titleEnd = titleLength > header.length - titleOffset ? header.length : titleLength + titleOffset;

        return MobiFile.decodeString(header,titleOffset,titleEnd,encoding);
    }
}
