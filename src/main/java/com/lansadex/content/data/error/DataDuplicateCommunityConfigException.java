/*
 * Duplicate error for a community configuration, with the fixed reason key
 * "DataDuplicateCommunityConfigException".
 */
package com.lansadex.content.data.error;

import com.lansadex.content.util.portal.CommunityId;

public class DataDuplicateCommunityConfigException extends DataDuplicateException
{
  public DataDuplicateCommunityConfigException(CommunityId communityId)
  {
    super(null, "DataDuplicateCommunityConfigException", null);
  }
}
