// Stand-in for the portal's admin editor library (outside product, not available): a password field
// and its confirmation, which the form refuses with the mismatch message while they differ.
package com.lansadex.remote.sci;

import org.w3c.dom.Element;

public class SciPasswordElement extends SciElement
{
    private final String confirmLabel;
    private final String mismatchMessage;
    private String value = "";

    public SciPasswordElement(String name, String label, String confirmLabel, String mismatchMessage)
    {
        super(name, label);
        this.confirmLabel = confirmLabel;
        this.mismatchMessage = mismatchMessage;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    void render(Element root)
    {
        String confirm = "CONFIRM_" + name;
        label(root, field(null), label);
        append(root, "input", "type", "password", "id", field(null), "name", field(null), "value", value);
        label(root, confirm, confirmLabel);
        append(root, "input", "type", "password", "id", confirm, "name", confirm, "value", value, "oninput",
            "this.setCustomValidity(this.value == this.form.elements['" + field(null) + "'].value ? '' : " + script(mismatchMessage) + ")");
    }
}
