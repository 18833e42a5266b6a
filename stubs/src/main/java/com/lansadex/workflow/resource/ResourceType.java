// Stand-in for the workflow server's resource kinds (outside product, not available): a portal
// user, a portal group, or a role filled when a process runs.
package com.lansadex.workflow.resource;

public enum ResourceType
{
    HUMAN, ORGANIZATIONAL_UNIT, ROLE
}
