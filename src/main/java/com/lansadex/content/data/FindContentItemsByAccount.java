/*
 * Runs an account-based content search as an Operator: execute takes the site from the account,
 * casts it to SiteRep and asks its search toolbox for the account's content items, limited to one
 * content type when one was given.
 */
package com.lansadex.content.data;

import com.lansadex.content.data.impl.SiteRep;
import com.lansadex.util.Operator;

public
class FindContentItemsByAccount
	implements Operator
{
	private final ContentType contentType;
	private final Account account;

	public
	FindContentItemsByAccount (Account account)
	{
		if (account == null)
			throw new IllegalArgumentException ("account == null");
		// A null content type marks the untyped search in execute.
		this.contentType = null;
		this.account = account;
	}

	public
	FindContentItemsByAccount (ContentType contentType, Account account)
	{
		if (contentType == null)
			throw new IllegalArgumentException ("contentType == null");
		if (account == null)
			throw new IllegalArgumentException ("account == null");
		this.contentType = contentType;
		this.account = account;
	}

	public
	Object execute ()
		throws
			Exception
	{
		SiteRep siteRep = (SiteRep) this.account.getSite ();
		if (this.contentType == null) {
			return (siteRep.getSearchToolbox ().getContentItemsByAccount (this.account));
		} else {
			return (siteRep.getSearchToolbox ().getContentItemsByAccount (this.contentType, this.account));
		}
	}
}
