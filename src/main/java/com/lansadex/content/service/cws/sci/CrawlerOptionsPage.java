/*
 * Builds the SCI markup for the crawl options page. The page has a crawl depth dropdown and a
 * publish checkbox, each pre-filled from values already in the page resources. Both controls go
 * into one SciPage, whose string form is the result.
 */
package com.lansadex.content.service.cws.sci;

import com.lansadex.content.StringResource;
import com.lansadex.content.service.cws.CwsConstants;
import com.lansadex.remote.ServiceException;
import com.lansadex.remote.crawler.CrawlerConstants;
import com.lansadex.remote.sci.SciCheckboxElement;
import com.lansadex.remote.sci.SciPage;
import com.lansadex.remote.sci.SciSelectElement;
import com.lansadex.remote.sci.TypeStorage;
import com.lansadex.remote.util.NamedValue;
import com.lansadex.remote.util.NamedValueMap;

import java.util.Locale;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CrawlerOptionsPage extends ContentServerAdminPage {

    public CrawlerOptionsPage(String title,
                                String instructions,
                                String helpURI,
                                Locale locale)
    {
        super(title, instructions, helpURI, null, locale);
    }

    /**
     * Returns a string containing the SCI markup of the crawl options page.
     */
    public String getContent(int errorCode, NamedValueMap pageResources) throws ServiceException {
        SciPage sciPage = new SciPage();
        
        //configure depth
        {
            // Fourteen choices: an unlimited entry with value -1, then 0 to 10, then 15 and 20.
            // The array size must match the number of assignments below.
            NamedValue[]  depths = new NamedValue[14];
            int idx = 0;
            depths[idx++] = new NamedValue(StringResource.get("sci.crawler.options.depthUnlimited", locale),"-1");
            depths[idx++] = new NamedValue("0","0");
            depths[idx++] = new NamedValue("1","1");
            depths[idx++] = new NamedValue("2","2");
            depths[idx++] = new NamedValue("3","3");
            depths[idx++] = new NamedValue("4","4");
            depths[idx++] = new NamedValue("5","5");
            depths[idx++] = new NamedValue("6","6");
            depths[idx++] = new NamedValue("7","7");
            depths[idx++] = new NamedValue("8","8");
            depths[idx++] = new NamedValue("9","9");
            depths[idx++] = new NamedValue("10","10");
            depths[idx++] = new NamedValue("15","15");
            depths[idx++] = new NamedValue("20","20");
            
            SciSelectElement depthControl = new SciSelectElement(CrawlerConstants.TAG_DEPTH, 
                                                                 StringResource.get("sci.crawler.options.depth", locale));
            depthControl.setValue(depths);
            
            // With no saved depth, the unlimited entry (value -1) is preselected. A saved value
            // such as "5" selects the matching entry.
            if (pageResources.get(CrawlerConstants.TAG_DEPTH) == null ) {
                depthControl.setSelectedValue("-1");
            } else {
                String value = (String)pageResources.get(CrawlerConstants.TAG_DEPTH);
                depthControl.setSelectedValue(value);
            }
                            
            // Marks the chosen value for integer storage, which is why every option value is a
            // decimal string.
            depthControl.setStorageType(TypeStorage.STORAGE_INTEGER);
            
            sciPage.add(depthControl);
        }
        
        {
            SciCheckboxElement publishCheckbox = new SciCheckboxElement(CwsConstants.TAG_OPTIONS_PUBLISH, 
                    StringResource.get("sci.crawler.options.publish"));
            // Checked submits 1 and unchecked submits 0.
            publishCheckbox.setCheckedValue(1);
            publishCheckbox.setUnCheckedValue(0);
            
            // No saved publish setting means the box starts unchecked.
            if (pageResources.get(CwsConstants.TAG_OPTIONS_PUBLISH) == null) {
                publishCheckbox.setValue(0);
            } else {
                String svalue = (String)pageResources.get(CwsConstants.TAG_OPTIONS_PUBLISH);
                try {
                    // Integer.decode also accepts forms such as "0x1" or "#1", both of which give
                    // 1. A value it cannot parse is ignored, and setValue is not called at all.
                    int value = Integer.decode(svalue).intValue();
                    publishCheckbox.setValue(value);
                } catch (NumberFormatException ex){
                    //suppress it
                }
            }
                    
            
            sciPage.add(publishCheckbox);
        }
        return sciPage.toString();
    }
    /**
     * Prints a node and then each of its children, recursively, to standard output, prefixing each
     * line with its depth counted from the level passed in. For example, a root at level 0 with
     * one child prints "0:..." then "1:...".
     */
    private void dumpNode(Node node, int level)
    {
        System.out.println(level + ":"+ node.toString());
        NodeList childList = node.getChildNodes();
        if (childList == null || childList.getLength() == 0) {
            return ;
        }
        
        int total = childList.getLength();
        for (int i = 0; i < total; i++){
            dumpNode(childList.item(i), level+1);
        }
    }
}
