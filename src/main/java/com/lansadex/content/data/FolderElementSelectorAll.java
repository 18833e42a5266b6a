package com.lansadex.content.data;

/**
 * Selects all things.
 *
 */
public class FolderElementSelectorAll
  implements FolderElementSelector
{
  public FolderElementSelectorAll()
  {
  }

  /**
   * Accepts every candidate.
   *
   * @param candidate
   */
  public boolean accepts(Folderable candidate)
  {
    // Always true, so filtering with this selector returns the whole folder.
    return true;
  }
}
