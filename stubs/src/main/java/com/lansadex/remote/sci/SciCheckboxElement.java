// Stand-in for the portal's admin editor library (outside product, not available): a checkbox. A
// hidden field posts the unchecked value and the checked box posts TRUE_<name> with the checked
// one.
package com.lansadex.remote.sci;

import org.w3c.dom.Element;

public class SciCheckboxElement extends SciElement
{
    private int checkedValue = 1;
    private int uncheckedValue;
    private int value;

    public SciCheckboxElement(String name, String label)
    {
        super(name, label);
    }

    public void setCheckedValue(int value)
    {
        checkedValue = value;
    }

    public void setUnCheckedValue(int value)
    {
        uncheckedValue = value;
    }

    public void setValue(int value)
    {
        this.value = value;
    }

    void render(Element root)
    {
        append(root, "input", "type", "hidden", "name", "XUI_boolean_" + name, "value", Integer.toString(uncheckedValue));
        Element box = append(root, "input", "type", "checkbox", "id", "TRUE_" + name, "name", "TRUE_" + name, "value", Integer.toString(checkedValue));
        if (value == checkedValue)
            box.setAttribute("checked", "checked");
        label(root, "TRUE_" + name, label);
    }
}
