package com.lansadex.content.publish.base;

import com.lansadex.content.data.Template;
import com.lansadex.content.data.error.DataException;

import java.util.Collection;
import java.util.Map;

/** An interface used to encapsulate policy used to find the templates for a particular
publishable.  Give a set of parameters in the requeset map (i.e. probably the request
for the output of a specific output root, and the output root of that output root) this
should return the best template for that request */

public interface TemplateFinderPolicy {
  /** return the one and only one template matching the request parameters in request.  This
  *    should be the most specific match for the properties in the request.  If no match is
  *    found null should be returned 
  */
  Template findTemplate(Map request) throws DataException;

  /** Return all of the templates that match the request parameters.
  */
  Collection findAllTemplates(Map request) throws DataException;  


}
