// Stand-in for the search server client library's document (outside product, not available): the
// fields indexed for one id of one document type.
package com.bea.alui.search.api;

import java.util.ArrayList;
import java.util.List;

public class Doc
{
    private final String id;
    private final String type;
    private final List fields = new ArrayList();

    public Doc(String id, String type)
    {
        this.id = id;
        this.type = type;
    }

    public String getId()
    {
        return id;
    }

    public String getType()
    {
        return type;
    }

    public List getFields()
    {
        return fields;
    }
}
