// Stand-in for the portal's admin editor library (outside product, not available): a tree to pick
// locations from, walked with its ITreeIterator when it is made. It shows the given number of
// levels below its top, which is the reposted location (else the root); a deeper node has a button
// that reposts the page as REPOST=<its location> to show the tree from there, and a top that is not
// the root a button that does so for its parent.
package com.lansadex.remote.sci;

import com.lansadex.remote.ServiceException;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SciTreeElement extends SciElement
{
    private final ITreeIterator iterator;
    private final List<String> selected;
    private final boolean multipleSelect;
    private final int levels;
    private final Element root;

    public SciTreeElement(ITreeIterator iterator, String name, String value, String repost, String rootId, String rootName,
        boolean multipleSelect, String image, String noNodesMessage, String noSelectionMessage, int levels) throws ServiceException
    {
        super(name, noSelectionMessage);
        this.iterator = iterator;
        this.selected = Arrays.asList(value.split(","));
        this.multipleSelect = multipleSelect;
        this.levels = levels;
        root = start();
        try
        {
            String top = repost.isEmpty() ? rootId : repost;
            iterator.moveTo(top);
            if (!iterator.isAtRoot())
            {
                iterator.moveToParent();
                repost(root, iterator.getCurrentLocation(), "..");
                iterator.moveTo(top);
            }
            String title = iterator.isAtRoot() ? rootName : iterator.getLocationName();
            if (iterator.children().length == 0)
                text(append(root, "p"), noNodesMessage);
            add(append(root, "ul"), iterator.getCurrentLocation(), title, image, 0);
        }
        catch (ServiceException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ServiceException(e);
        }
    }

    private void add(Element list, String location, String title, String image, int depth) throws Exception
    {
        Element item = append(list, "li");
        Element input = append(item, "input", "type", multipleSelect ? "checkbox" : "radio", "name", field(null), "value", location);
        if (!multipleSelect)
        {
            input.setAttribute("required", "required");
            input.setAttribute("title", label);
        }
        if (selected.contains(location))
            input.setAttribute("checked", "checked");
        append(item, "img", "src", image, "alt", "");
        text(item, title);
        iterator.moveTo(location);
        ITreeIteratorNode[] children = iterator.children();
        if (children.length == 0)
            return;
        if (depth == levels)
        {
            repost(item, location, "+");
            return;
        }
        Element subtree = append(item, "ul");
        for (ITreeIteratorNode child : children)
            add(subtree, child.getLocation(), child.getDisplayName(), child.getImageName(), depth + 1);
    }

    private void repost(Element parent, String location, String text)
    {
        text(append(parent, "button", "type", "submit", "name", "REPOST", "value", location), text);
    }

    public Node getRootNode()
    {
        return root;
    }

    void render(Element root)
    {
    }
}
