// Stand-in for the portal's admin editor library (outside product, not available): a drop-down list
// of named values.
package com.lansadex.remote.sci;

import com.lansadex.remote.util.NamedValue;

import org.w3c.dom.Element;

public class SciSelectElement extends SciElement
{
    private NamedValue[] choices = new NamedValue[0];
    private String selected;
    private TypeStorage storage;

    public SciSelectElement(String name, String label)
    {
        super(name, label);
    }

    public void setValue(NamedValue[] choices)
    {
        this.choices = choices;
    }

    public void setSelectedValue(String value)
    {
        selected = value;
    }

    public void setStorageType(TypeStorage storage)
    {
        this.storage = storage;
    }

    void render(Element root)
    {
        label(root, field(storage), label);
        Element select = append(root, "select", "id", field(storage), "name", field(storage));
        for (NamedValue choice : choices)
        {
            Element option = append(select, "option", "value", choice.getValue());
            if (choice.getValue().equals(selected))
                option.setAttribute("selected", "selected");
            text(option, choice.getName());
        }
    }
}
