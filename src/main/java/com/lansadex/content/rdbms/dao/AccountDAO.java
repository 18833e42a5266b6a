package com.lansadex.content.rdbms.dao;

/**
 * An account (PCSACCOUNTS): a user or group of the portal, by its portal (domain) account id.
 */
public abstract class AccountDAO extends DirectoryContentDAO {

    private int accountType;
    private int domainAccountId;
    private String description;

    /**
     * The account type is fixed here by the subclass, and no setter changes it. The domain account
     * id stays 0 until it is set.
     */
    protected AccountDAO(int id, int accountType) {
        super(id);
        this.accountType = accountType;
    }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public int getDomainAccountId() { return domainAccountId; }
    public void setDomainAccountId(int domainAccountId) { this.domainAccountId = domainAccountId; }
}
