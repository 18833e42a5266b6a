// Stand-in for the portal's admin editor library (outside product, not available): the kinds of
// object an admin editor edits.
package com.lansadex.remote.sci;

public enum TypeNamespace
{
    NS_CRAWL, NS_DS, NS_MIGRATION_EXPORT
}
