// Stand-in for the portal's admin editor library (outside product, not available): a text field,
// with the message shown when a mandatory one is left empty.
package com.lansadex.remote.sci;

import org.w3c.dom.Element;

public class SciTextElement extends SciElement
{
    private String value = "";
    private String mandatoryMessage;

    public SciTextElement(String name, String label)
    {
        super(name, label);
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public void setMandatoryValidation(String message)
    {
        mandatoryMessage = message;
    }

    void render(Element root)
    {
        label(root, field(null), label);
        Element input = append(root, "input", "type", "text", "id", field(null), "name", field(null), "value", value);
        if (mandatoryMessage != null)
        {
            input.setAttribute("required", "required");
            input.setAttribute("oninvalid", "this.setCustomValidity(this.value ? '' : " + script(mandatoryMessage) + ")");
            input.setAttribute("oninput", "this.setCustomValidity('')");
        }
    }
}
