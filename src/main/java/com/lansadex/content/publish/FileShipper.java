package com.lansadex.content.publish;

import java.io.InputStream;
import java.io.Reader;
import java.util.Map;

/**
 * <code>FileShipper</code> dispatches a file.
 */
public interface FileShipper {

  /**
   * Ship the character content from <var>stream</var>.
   * @param stream the character stream
   * @throws ContentRuntimeException if anything goes wrong
   */
  void shipCharacterStream(Reader stream, Map params);

  /**
   * Ship the binary content from <var>stream</var>.
   * @param stream the byte stream
   * @throws ContentRuntimeException if anything goes wrong
   */
  void shipByteStream(InputStream stream, Map params);

}
