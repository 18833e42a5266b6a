/*
 * Declares paired accessors for a database connection's product, host, port, user, password and
 * schema; every setter may throw DataException, and no getter does.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.error.DataException;

public interface DatabaseSettings {
  public void setProduct(String pText) throws DataException;
  public String getProduct();

  public void setHost(String pText) throws DataException;
  public String getHost();

  public void setPort(int pText) throws DataException;
  public int getPort();

  public void setUser(String pText) throws DataException;
  public String getUser();

  public void setPassword(String pText) throws DataException;
  public String getPassword();

  public void setSchema(String pText) throws DataException;
  public String getSchema();

}
