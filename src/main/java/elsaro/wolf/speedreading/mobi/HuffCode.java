/*
 * Per-prefix code length, left-aligned maximum code and flag; a zero flag makes the length only a
 * minimum.
 */
package elsaro.wolf.speedreading.mobi;

public class HuffCode {
	final HuffCdicDecoder owner;
	public int codeLength;
	public long maxCode;
	public int flag;
	HuffCode(HuffCdicDecoder parent, int codeLength,int flag, long maxCode){
		owner=parent;
		this.codeLength = codeLength;
		this.flag = flag;
		this.maxCode = maxCode;
	}
}
