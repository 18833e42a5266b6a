package com.lansadex.content.publish;

/**
 * <code>AuthenticatedLocator</code> is a <code>Locator</code> with the user name and password its
 * destination (an ftp URL) asks for.
 */
public class AuthenticatedLocator extends BasicLocator {

  private final String username;
  private final String password;

  /**
   * Username and password are kept exactly as given, with no checks; a null stays null.
   */
  public AuthenticatedLocator(String locatorString, String username, String password) {
    super(locatorString);
    this.username = username;
    this.password = password;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }
}
