package com.lansadex.content;

/**
 * Permission to perform an operation was denied.
 */
public class PermissionDeniedException extends ContentException {
  public PermissionDeniedException() {
  }

  public PermissionDeniedException(String message) {
    // The message is passed to ContentException unchanged.
    super(message);
  }
}
