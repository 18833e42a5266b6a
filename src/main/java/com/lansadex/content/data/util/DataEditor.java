package com.lansadex.content.data.util;

import com.lansadex.content.data.ActiveVersion;
import com.lansadex.content.data.Editable;
import com.lansadex.content.data.Versionable;
import com.lansadex.content.data.error.DataException;

/**
 * I manage the delicate act of editing an editable subclass
 * of DataObject, ensuring that edits done using the Data Access API
 * are handled properly, even if the method or process doing the editing
 * was not written to handle unexpected conditions.
 * <p/>
 * The basic logic is this:
 * <blockquote>
 * The idea is to write programs that are correct even when errors happen (<i>except</i> that
 * the program doesn't try to recover from errors).
 * If we didn't wory about errors, we would simply write:
 * <pre>
 *   item.edit();
 *   item.setBlah();
 *   item.save();
 * </pre>
 * If we deal with errors by having the method letting them propagate to the caller, then
 * the problem of leaving possibly corrupted or locked state is handled entirely by the caller.
 * But since we want the program to be correct at each addional level of programming, we
 * can save ourselves much pain if we just try to do the right thing (that is, leave things
 * in a correct state whether on a normal or an exceptional exit). Fortunately there's a simple
 * convention that accomplishes the recovery process at minimal cost (ouch, except for the <i>finally</i>
 * line...). The idea is to write code blocks like:
 * <pre>
 *   boolean editing = item.amEditing();
 *   try
 *   {
 *        item.edit();
 *        item.setBlah();
 *        item.save();
 *   }
 *   finally
 *   {
 *        if (!editing) item.cancel();
 *   }
 * </pre>
 *
 * When checking out the ActiveVersion element to be edited we have the same problem:
 * we don't want to leave the version checked out when we finish.
 * <pre>
 * ActiveVersion av = null;
 *  boolean chkout = !av.isCheckedOut();
 *  if (chkout) av.checkout();
 *  try
 *  {
 *    // do the edits here, bracketing with edit and cancel/save
 *  }
 *  finally
 *      { // if we checked it out when starting, we should check it in when finished
 *        if (chkout) av.uncheckout();
 *      }
 *  }
 * <pre>
 * If the directions never lied, we could do this odd standing on our heads
 * sort of sanity saving with more compact code:
 * <pre>
 *  item.amEditing() ? (item.edit(),(item.setBlah() && item.save()),nothing) : (unit.cancel, nothing) : null
 * </pre>
 * which is (supposedly) short for
 * <pre>
 *   if (!item.amEditing())
 *        {
 *             item.edit();
 *             item.setBlah();
 *             item.save();
 *        } else
 *        {
 *             edited ? item.save() : item.cancel();
 *        }
 * </pre>
 * in which anything bad that happens will propogate to the caller, and anything
 * good will leave the user in a proper state when it all gets flushed out somewhere
 * in the bowels of the content data part of the system (but not necessarily in the
 * products that might be counting on functionality that depends on the redundancy
 * of the calls to leave things in the right state). (Of course, having written this,
 * I decided it's better to remember the very simple break out rather than the
 * slightly obtuse one liner...)
 * </blockquote>
 * 
 */
public class DataEditor
{
    private final Object item;
    private final boolean cancel;
    private final boolean uncheckout;

    public DataEditor()
    {
        // The no-arg editor owns nothing, so save and close do nothing.
        item = null;
        cancel = false;
        uncheckout = false;
    }

    /**
     * Prepare a data item to be edited. The finally clause should always contain a call to
     * close on this object.
     */
    public DataEditor(Object item)
        throws DataException
    {
        this.item = item;

                Editable editable = (Editable)item;
        ActiveVersion version = getVersion(item);

                // The editor takes ownership only when the item is not already being edited; an
                // edit already in progress belongs to the caller.
                cancel = !editable.amEditing();
        // A checkout is done only when this editor also starts the edit and versioning applies.
        uncheckout = cancel && (version != null) &&

             !version.isCheckedOut();
                if (uncheckout)
                    version.checkout(true);
                if (cancel)
        {

                    try
            {
                editable.edit();
                    }

            catch (DataException x)
            {

                        // If edit fails, a checkout made just above is undone before rethrowing,
                        // so the constructor leaves no state behind.
                        if (uncheckout)
                            try
                {
                    version.uncheckout();
                        }

                catch (Throwable y) { }
                        throw x;
        }
    }

            }

    /**
     * Save the item if this editor started the edit.
     */
    public void save()
               throws DataException
    {
           if (cancel)
                   ((Editable)item).save();
          }

    /**
     * Cancel the edit and undo the checkout, if this editor started them.
     */
    public void close()
    {
           if (cancel)
        {
            try
            {
                Editable editable = ((Editable)item);
                  // Errors in cancel and uncheckout are swallowed so close can run in a finally
                  // without hiding the first exception.
                  if (editable.amEditing())
                  editable.cancel();
            }
            catch (Throwable x) { }
       }

           if (uncheckout)
          {
              try
           {
                 ActiveVersion version = getVersion(item);

                   if ((version != null) && version.isCheckedOut())
                         version.uncheckout();

                  }

              catch (Throwable x) { }
          }

      }

    private static ActiveVersion getVersion(Object item)
        throws DataException
    {
        Editable editable = (Editable)item;

                ActiveVersion version=null;
        Versionable versionable = (Versionable)item;

                   // Only persistent items with versioning enabled have an active version;
                   // otherwise null. Both casts assume the item implements Editable and
                   // Versionable.
                   version =  (editable.isPersistent()
                    && versionable.isVersioningEnabled())
                    ? versionable.getVersion().getActiveVersion() : null;
        return version;
        }

}
