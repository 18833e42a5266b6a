/*
 * A two-cell XHTML table row held in its own DOM document. The constructor creates a left-aligned
 * cell and a right-aligned cell. Callers fill those cells through addToTD1 and addToTD2, then take
 * the row from getRootNode. getDocument exposes the owning document so callers can create their
 * nodes in it.
 */
package com.lansadex.content.service.cws.sci;

import com.lansadex.remote.sci.ISciElement;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class SciHTMLTableRowElement
  implements ISciElement
{
  private Document m_doc = new CoreDocumentImpl(true);
  private Element tdNode1;
  private Element tdNode2;

  public SciHTMLTableRowElement()
  {
    Element rootElement = this.m_doc.createElement("tr");
    rootElement.setAttribute("xmlns", "http://www.w3.org/1999/xhtml");
    this.tdNode1 = this.m_doc.createElement("td");
    this.tdNode1.setAttribute("align", "left");
    rootElement.appendChild(this.tdNode1);
    this.tdNode2 = this.m_doc.createElement("td");
    this.tdNode2.setAttribute("align", "right");
    rootElement.appendChild(this.tdNode2);

    this.m_doc.appendChild(rootElement);
  }

  public Document getDocument()
  {
    return this.m_doc;
  }

  /**
   * The node must come from the document returned by getDocument. Under DOM rules, appendChild
   * throws a DOMException with WRONG_DOCUMENT_ERR for a node owned by another document.
   */
  public void addToTD1(Node HTMLBlock)
  {
    this.tdNode1.appendChild(HTMLBlock);
  }

  public void addToTD2(Node HTMLBlock)
  {
    this.tdNode2.appendChild(HTMLBlock);
  }

  public Node getRootNode()
  {
    return this.m_doc.getDocumentElement();
  }
}
