/*
 * Collects the visible text of a WordprocessingML document during SAX parsing into DocxTask's
 * StringBuilder, and reports the running length as progress after each w:t element.
 */
package elsaro.wolf.speedreading;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class XmlTextHandler extends DefaultHandler {
	final DocxTask owner;

	private final StringBuilder sb;
	boolean inText = false;
	String text;

	XmlTextHandler(DocxTask owner, StringBuilder sb) {
		super();
		this.owner = owner;
		this.sb = sb;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if ("w:t".equals(qName)) {
			inText = true;
			text = "";
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// a run's text may arrive in several chunks
		if (inText)
			text += new String(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if ("w:t".equals(qName)) {
			inText = false;
			sb.append(text);
			owner.postProgress(new Integer[] {sb.length()});
		}

		// These checks run after the w:t case, so <w:p><w:r><w:t>Hi</w:t></w:r></w:p> yields Hi
		// followed by a newline; breaks and tabs each add a space.
		if ("w:p".equals(qName))
			sb.append("\n");
		if ("w:br".equals(qName))
			sb.append(" ");
		if ("w:tab".equals(qName))
			sb.append(" ");
	}
}
