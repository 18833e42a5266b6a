/*
 * Receives paired start and end notices for three levels of publishing work: whole requests,
 * single objects being processed and transfers, each notice carrying a Map of extra information.
 */
package com.lansadex.content.publish;

import java.util.Map;

public abstract interface PublishingEventMonitor
{
  public abstract void notePublishingRequestStart(String request, Map info);
  
  public abstract void notePublishingRequestEnd(String request, Map info);
  
  public abstract void noteObjectProcessingStart(Object object, Map info);
  
  public abstract void noteObjectProcessingEnd(Object object, Map info);
  
  public abstract void noteTransferStart(String transfer, Map info);
  
  public abstract void noteTransferEnd(String transfer, Map info);
}
