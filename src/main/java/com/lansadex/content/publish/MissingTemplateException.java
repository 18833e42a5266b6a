/*
 * Reports a template that could not be found, with the fixed reason key
 * "PublishingTemplateNotFound" and the item's name in the message.
 */
package com.lansadex.content.publish;

import com.lansadex.content.StringResource;
import com.lansadex.content.data.Publishable;

public class MissingTemplateException extends PublishingException
{
    protected String name;
    
    public MissingTemplateException(String superResourceKey, Publishable item)
    {
        super(superResourceKey, "PublishingTemplateNotFound");
        this.name = item.getName("UnknownTemplate");
    }

    public String getMessage()
    {
        // The message is looked up from the reason key, with the stored name as its argument.
        return StringResource.get(reason, name);
    }
}
