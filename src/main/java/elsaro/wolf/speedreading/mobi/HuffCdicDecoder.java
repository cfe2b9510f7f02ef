/*
 * Restores text records using the compression code fixed at construction: 1 passes bytes through,
 * 2 runs a byte-oriented back-reference scheme, and 17480 runs a Huffman decoder. The Huffman path
 * needs loadHuffHeader first, which builds the 256-slot prefix table and per-length code bounds
 * and empties the dictionary. Then loadCdicHeader runs once per dictionary record, appending
 * entries in order. decompressHuff maps each code to a dictionary index and writes that entry,
 * decoding it on first use.
 */
package elsaro.wolf.speedreading.mobi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class HuffCdicDecoder {
	private long[] lowerBounds;
	private long[] upperBounds;
	private HuffCode[] table;
	private ArrayList dictionary;
	
	private int compression;
	
	public HuffCdicDecoder(int compression){
		this.compression = compression;
	}
	
	public byte[] decompress(byte[] text) throws IOException{
		if(compression == 17480){
			text =  decompressHuff(text);	
		}else if(compression == 2){
			text=decompressPalmDoc(text);
		}else if(compression!=1){
			throw new IOException("Invalid Compression Type");
		}
		return text;
	}
	/**
	 * Byte values: 1..8 copy that many following bytes, 0 and 9..127 are literal, 192..255 mean a
	 * space then the byte with its top bit cleared, and 128..191 begin a two-byte back reference.
	 */
	private byte[] decompressPalmDoc(byte[] text) {ByteArrayOutputStream bs = new ByteArrayOutputStream();
		int p = 0;
    	while(p < text.length){
    		int c = MobiFile.toUnsignedByte(text[p]);
    		p++;
    		
    		if(c >= 1 && c <= 8){
    			bs.write(text,p,c);
    			p+=c;
    		}else if(c < 128){
    			bs.write((char)c);
    		}else if(c >= 192){
    			bs.write(' ');
    			bs.write((char)(c^128));
    		}else{
    			if(p<text.length){
    				c = (c<<8) | MobiFile.toUnsignedByte(text[p]);
    				p++;
    				// Bits 3..13 of the pair are the distance back and the low three bits are the
    				// length minus 3; e.g. 0x80 0x2B gives distance 5 and length 6, so the
    				// byte-wise loop runs.
    				short distance = (short)((c>>3) & 0x07FF);
    				short length = (short)((c & 0x07)+3);
    				if(distance > length){
    					byte[] bst = bs.toByteArray();
    					bs.write(bst,bst.length-distance,length);
    				}else{
	    				// overlapping copy: the source may include bytes written in this loop
	    				for(int i=0;i<length;i++){
	    					byte[] bst = bs.toByteArray();
	    	    			bs.write(bst[bst.length-distance]);
	    				}
    				}
    			}
    		}
    	}
		return bs.toByteArray();
	}
	private byte[] decompressHuff(byte[] text) throws IOException
	{
		int lengthLeft = text.length * 8;
		

		ByteArrayOutputStream bs = new ByteArrayOutputStream();

		byte[] buff = new byte[8];
		for(int i=0;i<8;i++){
			buff[i]=0;
		}
		ByteArrayOutputStream paddedStream = new ByteArrayOutputStream();
		paddedStream.write(text);
		paddedStream.write(buff);
		byte[] paddedText = paddedStream.toByteArray();
		System.out.println(paddedText.length);
		
		int p = 0;
		long bits = readLong(paddedText,p);
		int left = 32;
		// left is the shift that brings the next unread 32 bits to the bottom of bits; at zero or
		// below the window moves four bytes on, and the eight zero padding bytes keep that read
		// inside the array.
		while(true){
			if(left <= 0){
				p=p+4;
				bits=readLong(paddedText,p);
				left=left+32;
			}
			
			long code = (bits>>left) & 0xFFFFFFFFL;
			int ix = (int) (code >> 24);
			int codelen = table[ix].codeLength;
			int flag = table[ix].flag;
			long maxcode = table[ix].maxCode;
			// A zero flag makes the slot's length only a minimum: it grows until the code reaches
			// that length's lower bound, whose upper bound becomes maxcode.
			if(flag==0){
				while(code < lowerBounds[codelen]){
					codelen++;
					if(codelen >= lowerBounds.length){
						throw new IOException("Invalid Huffman code");
					}
				}
				maxcode = upperBounds[codelen];
			}
			left = left-codelen;
			lengthLeft = lengthLeft-codelen;
			if(lengthLeft<0)
				break;
			
			// Codes count down from maxcode: with length 3 and maxcode 0xBFFFFFFF, code 0xA0000000
			// gives index 0 and 0x80000000 gives index 1.
			int ix2 = (int) ((maxcode - code) >>(32-codelen));
			if(ix2 < 0 || ix2 >= dictionary.size()){
				throw new IOException("Invalid dictionary index");
			}
			CdicEntry dictEntry = ((CdicEntry)dictionary.get(ix2));
			if(dictEntry == null){
				throw new IOException("Invalid dictionary reference");
			}
			if(dictEntry.compressed == 0){
				// dictionary entries are themselves Huffman-compressed; decode once and cache
				dictionary.set(ix2, null);
				dictEntry.data=decompressHuff(dictEntry.data);
				dictionary.set(ix2, new CdicEntry(this, dictEntry.data,1));
			}			
			bs.write(dictEntry.data);
		}
		
		
		return bs.toByteArray();
	}	
	public long readLong(byte[] arr, int p){
		ByteBuffer buffer = ByteBuffer.wrap(arr);
		return buffer.getLong(p);
	}
	public void loadHuffHeader(byte[] header) throws IOException {
		byte[] magic = new byte[8];
		
		magic[0] = 72;
		magic[1] = 85;
		magic[2] = 70;
		magic[3] = 70;
		
		magic[7] = 24;
		
		if( !Arrays.equals(Arrays.copyOf(header, 8), magic)){
			throw new IOException("Invalid Huff Header");
		}
		
		int offset1 = MobiFile.readInt(header, 8);
		int offset2 = MobiFile.readInt(header, 12);
		if(offset1 < 0 || offset1 > header.length - 256*4 || offset2 < 0 || offset2 > header.length - 64*4){
			throw new IOException("Invalid Huff Header");
		}
		
		table = new HuffCode[256];
		
		long[] codeLimits = new long[64];
		
		for(int i=0;i<256;i++){
			int word = MobiFile.readInt(header, offset1 + i*4);
			table[i] = makeHuffCode(word);
		}
		for(int i=0;i<64;i++){
			codeLimits[i] = MobiFile.readInt(header, offset2+ 4*i);
		}
	
		lowerBounds = new long[33]; 
		upperBounds = new long[33]; 
		
		lowerBounds[0] = 0;
		upperBounds[0] = 0xFFFFFFFFL;
		// Limits come in pairs for each code length n from 1 to 32; both are shifted to the top of
		// 32 bits, and the upper one also gets its low bits set to ones.
		for(int i=0;i<32;i++){
			lowerBounds[i+1] = codeLimits[i*2]<<32-(i+1);
		}
		for(int i=0;i<32;i++){
			upperBounds[i+1] = ((codeLimits[i*2+1]+1)<<(32-(i+1)))-1;
		}
		dictionary = new ArrayList();
	}
	public HuffCode makeHuffCode(int input) throws IOException
	{
		int codeLength = (input & 0x1F);
		int flag = (input & 0x80);
		long maxCode = (input >>8);
		if(codeLength == 0)
			throw new IOException();
		maxCode = ((maxCode + 1)<<(32-codeLength))-1;
		return new HuffCode(this, codeLength,flag,maxCode);
	}
	public void loadCdicHeader(byte[] header) throws IOException 
	{
		byte[] magic = new byte[8];
		
		magic[0] = 67;
		magic[1] = 68;
		magic[2] = 73;
		magic[3] = 67;
		
		magic[7] = 16;

		if( !Arrays.equals(Arrays.copyOf(header, 8), magic)){
			throw new IOException("Invalid Cdic Header");
		}
		
		int arraySize = MobiFile.readInt(header,8);
		// Entries in this record: 2 to the power of the second field, capped by how many of
		// arraySize are still missing; e.g. arraySize 1000, power 9 and 512 loaded give 488.
		long maxentries = Math.min(1L<<MobiFile.readInt(header,12), arraySize-dictionary.size());
		
		
		for(int i=0;i<maxentries;i++){
			if(16+i*2 > header.length - 2){
				throw new IOException("Invalid Cdic Header");
			}
			int entryOffset = MobiFile.readUnsignedShort(header,16+i*2);
			if(entryOffset + 18 > header.length
					|| entryOffset + 18 + (MobiFile.readUnsignedShort(header,entryOffset+16) & 0x7FFF) > header.length){
				throw new IOException("Invalid Cdic Header");
			}
			CdicEntry entry = readCdicEntry(header,entryOffset);
			dictionary.add(entry);
		}
		
	}
	
	public CdicEntry readCdicEntry(byte[] header, int offset) {
		int head = MobiFile.readUnsignedShort(header,offset+16);
		byte[] bts = Arrays.copyOfRange(header , offset+18,offset+18+(head&0x7FFF));
		return new CdicEntry(this,bts,head&0x8000);
	}
}
