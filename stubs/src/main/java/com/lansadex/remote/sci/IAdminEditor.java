// Stand-in for the portal's admin editor library (outside product, not available): the editor of an
// object, as a series of pages.
package com.lansadex.remote.sci;

import com.lansadex.remote.ServiceException;
import com.lansadex.remote.util.NamedValue;
import com.lansadex.remote.util.NamedValueMap;

public interface IAdminEditor
{
    void initialize(String locale, TypeNamespace namespace, NamedValueMap values) throws ServiceException;

    IAdminPage[] getPages() throws ServiceException;

    NamedValue[] finalize(NamedValueMap values) throws ServiceException;
}
