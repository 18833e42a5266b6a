/*
 * A family identified only by its name: equality and hashing use the name, and the DAO methods
 * copy the name to and from a FamilyDAO.
 */
package com.lansadex.content.rdbms;

import com.lansadex.content.rdbms.dao.FamilyDAO;

import java.io.Serializable;

public class DbFamily extends DbObject implements Serializable
{
   public String name;

   public DbFamily(String name)
   {
      this.name = name;
   }

   public boolean equals(Object obj)
   {
      if (!(obj instanceof DbFamily))
      {
         return false;
      }
      else
      {
         // The same reference, including both null, counts as equal. A null name against a
         // non-null one is not equal; otherwise String.equals decides.
         if (this.name == ((DbFamily)obj).name)
         {
            return true;
         }
         else
         {
            if (this.name == null)
            {
               return false;
            }
            else
            {
               return this.name.equals(((DbFamily)obj).name);
            }
         }
      }
   }

   public int hashCode()
   {
      // A null name hashes to 0, which matches equals treating two null names as equal.
      if (this.name == null)
      {
         return 0;
      }
      return this.name.hashCode();
   }

   public void assignToDAO(FamilyDAO d, DAOContext context)
   {
      d.setName(this.name);
   }

   public void assignFromDAO(FamilyDAO d, DAOContext context)
   {
      this.name = d.getName();
   }

   
   private static final long serialVersionUID = 477733736730415800L;

}
