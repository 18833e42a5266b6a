// Stand-in for the portal migration library's provider interface (outside product, not available):
// what the portal calls to export and import the objects of a migration package.
package com.lansadex.remote.migration;

import com.lansadex.remote.ServiceException;
import com.lansadex.remote.util.NamedValue;

public interface IMigrationProvider
{
    String exportPackage(NamedValue[] properties, int[] classIDs, int[] IDs) throws ServiceException;

    int importPackage(NamedValue[] properties, String packageData) throws ServiceException;

    MigrationStatus getStatus();
}
