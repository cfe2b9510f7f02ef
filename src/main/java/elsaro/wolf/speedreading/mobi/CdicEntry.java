/*
 * Holds one dictionary entry's bytes and whether they still need Huffman decoding.
 */
package elsaro.wolf.speedreading.mobi;

public class CdicEntry {
	final HuffCdicDecoder owner;
	public int compressed;
	public byte[] data;
	CdicEntry(HuffCdicDecoder parent, byte[] data, int compressed){
		owner = parent;
		this.data = data;
		this.compressed = compressed;
	}
}
