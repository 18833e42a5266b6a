package com.lansadex.content.data;

import com.lansadex.content.Names;
import com.lansadex.content.data.error.DataException;

/**
 * A <code>FolderElementComparator</code> that sorts
 * <code>Folderable</code>s by name
 */

public
class FolderElementComparatorByName
  implements FolderElementComparator
{
  private final byte mappingCode;

  public FolderElementComparatorByName()
  {
    // Defaults to lower-case comparison.
    this((byte) 1);
  }

  // mapping codes: 0 = names as they are, 1 = lower case, 3 = translated by Names
  public FolderElementComparatorByName(byte pMappingCode)
  {
    // Only codes 0, 1 and 3 are accepted; anything else, 2 included, throws.
    switch (pMappingCode)
    {
      case 0:
      case 1:
      case 3:
        this.mappingCode = pMappingCode;
        return;
    }

    throw new IllegalArgumentException("invalid name mapping code: " + pMappingCode);
  }

  public int compare(Object o1, Object o2)
  {
    int result = 0;
    // assume that we get Nameable objects
    Nameable f1 = (Nameable) o1;
    Nameable f2 = (Nameable) o2;
    try
    {
      String name1 = f1.getName();
      String name2 = f2.getName();

      switch (this.mappingCode)
      {
        case 1:
          // Makes ordering case-insensitive, so "apple" sorts before "Banana".
          name1 = name1.toLowerCase();
          name2 = name2.toLowerCase();
          break;

        case 3:
          name1 = Names.translate(name1);
          name2 = Names.translate(name2);
          break;

        default:
          break;
      }
      // A null name from either side throws NullPointerException here.
      result = name1.compareTo(name2);
    }
    catch (DataException ignored)
    {
      // names that cannot be read compare as equal
    }
    // Stays 0 when a name could not be read, so such elements compare as equal.
    return result;
  }
}
