package com.lansadex.content.data.error;

/**
 * Item ID not found.
 */
public class    DataItemIdNotFoundException
    extends     DataNotFoundException
{
    /**
     * Constructor.
     *
     * @param   id  Item's ID not found.
     */
    public  DataItemIdNotFoundException (final int      id)
    {
        // The generic tag; subclasses pass their own through the protected constructors.
        this (id, "DataItemIdNotFound");
    }

    /**
     * Constructor.
     *
     * @param   id      Item's ID not found.
     * @param   reason  Reason tag.
     */
    protected   DataItemIdNotFoundException (final int          id,
                                             final String   reason)
    {
        // The default parameters hold just the ID as decimal text.
        this(id, reason, new String[]{Integer.toString(id)});
    }

    /**
     * Constructor.
     *
     * @param   id              Item's ID not found.
     * @param   strTag          Reason tag.
     * @param   strReasonInserts   Replacement parameters.
     */
    protected   DataItemIdNotFoundException (final int          id,
                                             final String   strTag,
                                             final String[]   strReasonInserts)
    {
        // The debug message always names the ID, whatever the tag; the ID is also kept for getId.
        super("Item not found: id=" + id, strTag, strReasonInserts);
        this.id = id;
    }

    /**
     * Gets the ID of the item not found.
     *
     * @return  ID.
     */
    public int  getId   ()
    {
        return id;
    }

    protected final int id;
}
