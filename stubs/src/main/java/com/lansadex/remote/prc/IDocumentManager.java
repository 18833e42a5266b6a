// Stand-in for the portal remote API's document manager (outside product, not available).
package com.lansadex.remote.prc;

public interface IDocumentManager
{
    IObjectQuery queryContainingFolders(int documentId) throws NoSuchObjectException;

    IRemoteDocument createRemoteDocument(int[] folderIds, int dataSourceId, String location, boolean approved);

    void setRefreshRate(int documentId, TimeInterval rate, boolean noPropertyRefresh) throws NoSuchObjectException;

    void setBrokenLinkDeletionTime(int documentId, TimeInterval time) throws NoSuchObjectException;

    IDocumentProperties queryDocumentProperties(int documentId) throws NoSuchObjectException;

    void updateDocumentProperties(int documentId, IDocumentProperties properties) throws NoSuchObjectException, PortalException;

    void addDocuments(int documentId, int[] folderIds) throws NoSuchObjectException, PortalException;
}
