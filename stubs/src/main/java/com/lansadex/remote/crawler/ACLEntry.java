// Stand-in for the portal crawler library's access list entry (outside product, not available): a
// user or group name in its domain.
package com.lansadex.remote.crawler;

public class ACLEntry
{
    private final String domain;
    private final String name;

    public ACLEntry(String domain, String name)
    {
        this.domain = domain;
        this.name = name;
    }
}
