package com.lansadex.content.data.impl;

import com.lansadex.content.data.CheckoutVersionPolicy;
import com.lansadex.content.data.DataAccessApi;
import com.lansadex.content.data.FileData;
import com.lansadex.content.data.Folder;
import com.lansadex.content.data.FolderElementSelectorByClass;
import com.lansadex.content.data.FolderElementSelectorByName;
import com.lansadex.content.data.FolderElementSelectorCompound;
import com.lansadex.content.data.Site;
import com.lansadex.content.data.VersionPolicy;
import com.lansadex.content.data.error.DataException;
import com.lansadex.content.data.error.DataFolderNotFoundException;
import com.lansadex.content.data.error.DataNotFoundException;
import com.lansadex.util.DataSource;
import com.lansadex.util.file.TempFile;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * An abstract representation of a site.
 */
public abstract class SiteRep implements Site, DataAccessApi
{
    /**
     * Opaque context object; it is stored and returned as given, never inspected.
     */
    private Object clientId;
    
    /**
     * Constructor method for <tt>SiteRep</tt>.
     * 
     * @param clientId The client context object of this site.
     */
    public SiteRep(Object clientId)
    {
        this.clientId = clientId;
        
    }
    
    /**
     * Returns the kind of context for this type of site.  
     * 
     * @return The <tt>SiteRep</tt> clientid.
     */
    public Object getContext()
    {
        return clientId;
    }
    
    /**
     * Returns a <tt>Collection</tt> of the objects found in the <tt>SiteRep</tt> 
     * that are mapped by the <tt>path</tt>.  The objects will be of type 
     * <tt>java.lang.Object</tt>.
     * 
     * @param path A list of strings representing an object's path.
     * @param folder The code passed to the name selector of the last path element. 
     * @return A <tt>Collection</tt> of objects found in the <tt>SiteRep</tt>.
     * @throws DataException Thrown if there is an error reading the object from
     * the <tt>SiteRep</tt>.
     */
    public Collection findObjectsByAbsolutePath(String[] path, byte folder) throws DataException
    {
        return findObjectsByAbsolutePath(path, folder, java.lang.Object.class);
    }

    /**
     * Returns a <tt>Collection</tt> of the objects found in the <tt>SiteRep</tt>,
     * starting from the root folder, that are mapped by the <tt>path</tt>.  The
     * objects will be a subclass of the <tt>cls</tt> class.  The return will 
     * start at the root folder for the site.
     * 
     * @param path A <tt>String</tt> array representing an object's path
     * @param folder The code passed to the name selector of the last path element. 
     * @param cls The <tt>Class</tt> that indicates which data type to return.
     * @return A <tt>Collection</tt> of objects found in the <tt>SiteRep</tt>.
     * @throws DataException Thrown if there is an error reading the objects 
     * from the <tt>SiteRep</tt>.
     */
    public Collection findObjectsByAbsolutePath(String[] path, byte folder, Class cls) throws DataException
    {
        return findObjectsByRelativePath(getRootFolder(), path, folder, cls);
    }
    
    /**
     * Returns a <tt>Collection</tt> of the objects found in the <tt>SiteRep</tt>,
     * starting from the system root directory, that are mapped by the <tt>path
     * </tt>.  The objects will be a subclass of the <tt>java.lang.Object</tt> 
     * class.
     * 
     * @param path A <tt>String</tt> array representing an object's path. 
     * @param type The code passed to the name selector of the last path element. 
     * @return A <tt>Collection</tt> of objects found in the <tt>SiteRep</tt>.
     * @throws DataException Thrown if there is an error reading an option from
     * the <tt>SiteRep</tt>.
     */
    public Collection findObjectsByAbsoluteSystemPath(String[] path, byte type) throws DataException
    {
        return findObjectsByAbsoluteSystemPath(path, type, Object.class);
    }

    /**
     * Returns a <tt>Collection</tt> of the objects found in the <tt>SiteRep</tt>,
     * starting from the system root directory, that are mapped by the <tt>path
     * </tt>.  The objects will be a subclass of the <tt>cls</tt> class.
     * 
     * @param path A <tt>String</tt> array representing an object's path. 
     * @param type The code passed to the name selector of the last path element. 
     * @param cls The <tt>Class</tt> that indicates which objects to return. 
     * @return A <tt>Collection</tt> of objects found in the <tt>SiteRep</tt>.
     * @throws DataException Thrown if there is an error reading an option from
     * the <tt>SiteRep</tt>.  
     */
    public Collection findObjectsByAbsoluteSystemPath(String[] path, byte type, Class cls) throws DataException
    {
        return findObjectsByRelativePath(getSystemRoot(), path, type, cls);
    }
    
    /**
     * Returns a <tt>Collection</tt> of the objects found in the <tt>SiteRep</tt>,
     * starting from the folder <tt>FOLDER</tt>, that are mapped by the <tt>path
     * </tt>.  The objects will be a subclass of the <tt>java.lang.Object</tt> 
     * class.
     * 
     * @param folder The first <tt>Folder</tt> in the returned objects' path. 
     * @param path A <tt>String</tt> array representing an object's path. 
     * @param type The code passed to the name selector of the last path element. 
     * @return A <tt>Collection</tt> of objects found in the <tt>SiteRep</tt>.
     * @throws DataException Thrown if there is an error reading an option from
     * the <tt>SiteRep</tt>.
     */
    public Collection findObjectsByRelativePath(Folder folder, String[] path, byte type) throws DataException
    {
        return findObjectsByRelativePath(folder, path, type, Object.class);
    }

    /**
     * Returns a <tt>Collection</tt> of the objects of type <tt>cls</tt> found 
     * in the <tt>SiteRep</tt>, starting from the folder <tt>FOLDER</tt>, that 
     * are mapped by the string <tt>path</tt>.
     * 
     * @param folder The first <tt>FOLDER</tt> in the returned objects' path. 
     * @param path A <tt>String</tt> array representing an object's path. 
     * @param type The code passed to the name selector of the last path element.
     * @param cls The <tt>Class</tt> that indicates which objects to return. 
     * @return A <tt>Collection</tt> of the objects found in the <tt>SiteRep</tt>.
     * @throws DataException Thrown if there is an error reading an option from 
     * the <tt>SiteRep</tt>.
     */
    public Collection findObjectsByRelativePath(Folder folder, String[] path, byte type, Class cls) throws DataException
    {
        // The start folder must be an RdbiFolder, or a ClassCastException is thrown.
        RdbiFolder f = (RdbiFolder) folder;
        Iterator iter;
        List results = new ArrayList();
        
        // An empty path matches nothing and yields an empty list, not the start folder.
        if (path.length == 0)
            return (results);
        
        // Declared outside the loop because after it i points at the last element, the only one
        // matched by name, type and class.
        int i;
        
        // Walks every element but the last. For example, {"..", "a", "x"} goes to the parent, then
        // into its subfolder "a", then looks up "x" there.
        for (i = 0; i < path.length - 1; ++i) {
            // ".." climbs one level; from the root this throws instead of staying put.
            if ("..".equals(path[i])) {
                Folder fParent = f.getContainer();
                
                if (fParent == null)
                    throw new DataFolderNotFoundException("SiteRep.findObjectsByRelativePath() - attempt to access \"..\" path element from root folder", f.getName() + "/..");
                
                f = (RdbiFolder) fParent;
            } else {
                try {
                    f = f.getFolderByName(path[i]);
                }
                catch (DataNotFoundException x) {
                    // A missing intermediate folder is reported as a folder-not-found error that
                    // names the folder searched in, not the missing name.
                    throw new DataFolderNotFoundException("SiteRep.findObjectsByRelativePath() - folder " + f.getName() + " deleted.", f.getName());
                }
            }
        }
        
        // Both selectors must match, so an entry with the right name but the wrong class is left
        // out.
        FolderElementSelectorCompound selector = new FolderElementSelectorCompound.And();
        
        selector.addSelector(new FolderElementSelectorByName(path[i], type));
        selector.addSelector(new FolderElementSelectorByClass(cls));
        
        // Several entries can share a name, so the result may hold more than one object.
        for (iter = f.getContentsSelected(selector); iter.hasNext();) { 
             results.add(iter.next());
        }    
        
        return (results);
    }
    
    /**
     * Creates a temporary file on the system and inserts the <tt>InputStream
     * </tt> into that location.
     * 
     * @param is The <tt>InputStream</tt> being inserted. 
     * @return The <tt>TempFile</tt> that is created having the same information 
     * as <tt>is</tt>.
     * @throws DataException Thrown if there is an error creating the <tt>TempFile
     * </tt>.
     * 
     * @see TempFile
     */
    public TempFile createTempFile (InputStream is) throws DataException {
        TempFile tmp = createTempFile();
        // -1 is the length passed to FileData.copy when the stream length is not known.
        FileData.copy(is, -1L, tmp);
        return (tmp);
    }
    
    /**
     * Creates a temporary file on the system and inserts the <tt>DataSource
     * </tt> into that location.
     * 
     * @param ds The <tt>DataSource</tt> being inserted. 
     * @return The <tt>TempFile</tt> that is created having the same information 
     * as <tt>ds</tt>.
     * @throws DataException Thrown if there is an error creating the <tt>
     * TempFile</tt>.
     * 
     * @see TempFile
     */
    public TempFile createTempFile (DataSource ds) throws DataException {
        // The temp file comes from the no-argument createTempFile, which is not declared in this
        // class.
        TempFile tmp = createTempFile();
        FileData.copy(ds, tmp);
        return (tmp);
    }
     
    public abstract SearchToolbox getSearchToolbox();
    
    /**
     * Returns the object that is an instance of the <tt>DataAccessApi</tt> 
     * interface.
     * 
     * @return The <tt>SiteRep</tt> that implements the <tt>DataAccessApi</tt>
     * interface.
     * 
     * @see DataAccessApi
     */
    public DataAccessApi getDataAccessApi() 
    {
        // The site is its own DataAccessApi, so callers get this same object back.
        return this;
    }
    
    /**
     * Sets the version policy for the site.
     * 
     * @param policy The policy.  
     * 
     * @see VersionPolicy
     */
    public void setVersionPolicy(VersionPolicy policy)
    {
        // Null is rejected so getVersionPolicy never returns null.
        if (policy == null)
        {
            throw new IllegalArgumentException("policy is null");
        }
        versionPolicy = policy;
    }
     
    /**
     * Returns the current version policy for the site.
     * 
     * @return The versionPolicy.
     * 
     * @see VersionPolicy
     */
    public VersionPolicy getVersionPolicy()
    {
        return versionPolicy;
    }
    
    /**
     * Defaults to checkout versioning until setVersionPolicy is called.
     */
    private VersionPolicy versionPolicy = new CheckoutVersionPolicy();
}
