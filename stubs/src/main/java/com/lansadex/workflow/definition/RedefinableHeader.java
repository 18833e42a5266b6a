// Stand-in for the workflow server's definition header (outside product, not available): who is
// responsible for the process.
package com.lansadex.workflow.definition;

import java.io.Serializable;

public class RedefinableHeader implements Serializable
{
    private final Participants responsibles = new Participants();

    public Participants getResponsibles()
    {
        return responsibles;
    }
}
