// Stand-in for the portal's admin editor library (outside product, not available): a page of an
// admin editor.
package com.lansadex.remote.sci;

import com.lansadex.remote.ServiceException;
import com.lansadex.remote.util.NamedValueMap;

public interface IAdminPage
{
    String getTitle() throws ServiceException;

    String getInstructions() throws ServiceException;

    String getImageURI() throws ServiceException;

    String getHelpURI() throws ServiceException;

    String getContent(int errorCode, NamedValueMap values) throws ServiceException;

    void validatePage(NamedValueMap values) throws ValidationException, ServiceException;
}
