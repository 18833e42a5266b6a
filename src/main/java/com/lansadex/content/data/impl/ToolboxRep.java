/*
 * Declares the lifecycle hooks a toolbox exposes: class initialization, class upgrade and
 * per-instance initialization.
 */
package com.lansadex.content.data.impl;

import com.lansadex.content.data.error.DataException;

public interface ToolboxRep {


   public void         initializeClass() throws DataException;


   public void         upgradeClass() throws DataException;


   public void         initializeInstance() throws DataException;

}
