/*
 * Builds a fixed XHTML form fragment as a DOM tree, for use as a SCI element. One row has a "Crawl
 * Depth:" dropdown and one row has a "Publishing:" checkbox. All of the markup is assembled once,
 * in the constructor, inside a private Xerces document. getRootNode then returns the table element
 * for a caller to place into a page. The labels are hard-coded English text and are not looked up
 * by locale.
 */
package com.lansadex.content.service.cws.sci;

import com.lansadex.remote.sci.ISciElement;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class SciHTMLTableElement
  implements ISciElement
{
  /**
   * Each instance owns its own document, and every node built here belongs to it. By DOM rules, a
   * caller moving the root into another document has to import or adopt it.
   */
  private Document m_doc = new CoreDocumentImpl(true);

  public SciHTMLTableElement()
  {
    Element rootElement = this.m_doc.createElement("table");
    // The XHTML namespace is declared as a plain attribute because these elements are created with
    // createElement, not createElementNS.
    rootElement.setAttribute("xmlns", "http://www.w3.org/1999/xhtml");
    rootElement.setAttribute("cellpadding", "5");
    rootElement.setAttribute("cellspacing", "0");
    rootElement.setAttribute("width", "100%");
    // cellpadding is set a second time with the same value, so the resulting table does not
    // change.
    rootElement.setAttribute("cellpadding", "5");

    Element tr1 = this.m_doc.createElement("tr");
    tr1.setAttribute("class", "objectContentBag");
    rootElement.appendChild(tr1);

    Element td1 = this.m_doc.createElement("td");
    td1.setAttribute("class", "customappsubtitle");
    td1.setAttribute("width", "150");
    Node textNode = this.m_doc.createTextNode("Crawl Depth:");
    td1.appendChild(textNode);
    tr1.appendChild(td1);

    Element td2 = this.m_doc.createElement("td");
    td2.setAttribute("class", "formPulldownText");
    tr1.appendChild(td2);
    Element select = this.m_doc.createElement("select");
    select.setAttribute("name", "XUI_INTEGER_PTC_CRAWL_DEPTH");
    td2.appendChild(select);
    Element option = this.m_doc.createElement("option");
    // The first option, value -1 shown as "unlimited", is preselected through the empty "selected"
    // attribute. The remaining choices are 0, 1 and 2.
    option.setAttribute("value", "-1");
    option.setAttribute("selected", "");
    Node optionText = this.m_doc.createTextNode("unlimited");
    option.appendChild(optionText);
    select.appendChild(option);
    Element option1 = this.m_doc.createElement("option");
    option1.setAttribute("value", "0");
    optionText = this.m_doc.createTextNode("0");
    option1.appendChild(optionText);
    select.appendChild(option1);
    Element option2 = this.m_doc.createElement("option");
    option2.setAttribute("value", "1");
    optionText = this.m_doc.createTextNode("1");
    option2.appendChild(optionText);
    select.appendChild(option2);
    Element option3 = this.m_doc.createElement("option");
    option3.setAttribute("value", "2");
    optionText = this.m_doc.createTextNode("2");
    option3.appendChild(optionText);
    select.appendChild(option3);

    // The second row of the table is named tr3; no tr2 exists.
    Element tr3 = this.m_doc.createElement("tr");
    tr3.setAttribute("class", "objectContentBag");
    rootElement.appendChild(tr3);

    Element td3 = this.m_doc.createElement("td");
    td3.setAttribute("class", "customappsubtitle");
    td3.setAttribute("width", "150");
    textNode = this.m_doc.createTextNode("Publishing:");
    td3.appendChild(textNode);
    tr3.appendChild(td3);

    Element td4 = this.m_doc.createElement("td");
    td4.setAttribute("class", "formCheckboxText");
    td4.setAttribute("valign", "middle");
    tr3.appendChild(td4);
    // The hidden input always posts 0 under its own name. The checkbox below posts 1 under a
    // different name, and only when it is ticked. The receiver decides how the two fields combine.
    Element input1 = this.m_doc.createElement("input");
    input1.setAttribute("type", "hidden");
    input1.setAttribute("name", "XUI_boolean_PTC_OPTIONS_PUBLISH");
    input1.setAttribute("value", "0");
    td4.appendChild(input1);
    Element input2 = this.m_doc.createElement("input");
    input2.setAttribute("type", "checkbox");
    input2.setAttribute("name", "TRUE_PTC_OPTIONS_PUBLISH");
    input2.setAttribute("checked", "");
    input2.setAttribute("value", "1");
    // The label text is appended as a child of the input element itself, and it contains a tab
    // character between the first two words.
    textNode = this.m_doc.createTextNode("Publish\tand crawl items that have not been published");
    input2.appendChild(textNode);
    td4.appendChild(input2);

    // The table is attached last, becoming the document element that getRootNode returns.
    this.m_doc.appendChild(rootElement);
  }

  public Node getRootNode()
  {
    return this.m_doc.getDocumentElement();
  }
}
