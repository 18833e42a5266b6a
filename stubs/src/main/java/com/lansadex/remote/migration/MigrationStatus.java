// Stand-in for the portal migration library's provider status (outside product, not available).
package com.lansadex.remote.migration;

public enum MigrationStatus
{
    NONE, IN_PROGRESS, SUCCESS, FAILED
}
