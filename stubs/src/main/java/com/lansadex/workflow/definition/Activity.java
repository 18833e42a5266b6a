// Stand-in for the workflow server's activity definition (outside product, not available): a
// named step with its participants, its extended attributes ("publishable", "reassign",
// "delegate") and, when it has one, its result signature.
package com.lansadex.workflow.definition;

import com.lansadex.hydrogen.identifier.ObjectId;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class Activity implements Serializable
{
    private final ObjectId id;
    private String name;
    private final Participants participants = new Participants();
    private final Map extendedAttributes = new LinkedHashMap();
    private ResultSignature resultSignature;

    private Activity(ObjectId id)
    {
        this.id = id;
    }

    public ObjectId getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Participants getParticipants()
    {
        return participants;
    }

    public Object getExtendedAttribute(String name)
    {
        return extendedAttributes.get(name);
    }

    public void setExtendedAttribute(String name, Object value)
    {
        extendedAttributes.put(name, value);
    }

    public Map getExtendedAttributes()
    {
        return extendedAttributes;
    }

    public ResultSignature getResultSignature()
    {
        return resultSignature;
    }

    public void setResultSignature(ResultSignature resultSignature)
    {
        this.resultSignature = resultSignature;
    }

    public static class Factory
    {
        public static Activity getInstance(ObjectId id)
        {
            return new Activity(id);
        }
    }
}
