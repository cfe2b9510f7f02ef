/*
 * Wraps zip entries as epublib Resources and parses their XML into DOM Documents. A missing
 * resource or reader yields null rather than an exception.
 */
package app.io;

import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubProcessorSupport;

import java.io.IOException;
import java.io.Reader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ZipXmlLoader {

  /**
   * The Resource is built from the zip stream at its current position and is named after the
   * entry.
   */
  public static Resource open(ZipEntry entry, ZipInputStream zipStream) throws IOException {
    return new Resource(zipStream, entry.getName());
  }


  /**
   * Returns null when the resource is null or its reader is null.
   */
  public static InputSource toInputSource(Resource resource) throws IOException {

    InputSource inputSource = null;

    if (resource != null) {
      Reader reader = resource.getReader();
      if (reader != null) {
        inputSource = new InputSource(reader);
      }
    }
    return inputSource;
  }


  public static Document parse(Resource resource) throws IOException, SAXException {
    // Each call gets a builder from EpubProcessorSupport and then delegates to parseWith.
    return parseWith(resource, EpubProcessorSupport.createDocumentBuilder());
  }


  public static Document parseWith(Resource resource, DocumentBuilder docBuilder) throws IOException, SAXException {
    InputSource inputSource = toInputSource(resource);
    // A null InputSource skips parsing, so callers must handle a null Document.
    return inputSource == null ? null : docBuilder.parse(inputSource);
  }
}
