/*
 * Binds a user and a site to a content session held by one static session manager. The constructor
 * gets the data access API for the user's account, resolves the site and tries to set up a
 * publisher notifier. It then creates the managed session with the configured timeout and stores
 * this object under "session", so get(id) can map session ids back to Session objects. A client
 * count ends the session when it drops to zero.
 */
package com.lansadex.content.app;

import com.lansadex.content.ContentException;
import com.lansadex.content.ContentRuntimeException;
import com.lansadex.content.ContentSystem;
import com.lansadex.content.DoesNotExistException;
import com.lansadex.content.ImplementationManager;
import com.lansadex.content.StringResource;
import com.lansadex.content.data.DataAccess;
import com.lansadex.content.data.DataAccessApi;
import com.lansadex.content.data.Site;
import com.lansadex.content.publish.PublisherNotifier;
import com.lansadex.content.util.session.AbstractSessionListener;
import com.lansadex.content.util.session.ContentSession;
import com.lansadex.content.util.session.SessionManager;
import com.lansadex.content.util.session.StandardSessionManager;

public class Session
  implements Identity
{

  public static interface Listener
  {
    public abstract void sessionEnded(Session session);
  }

  /**
   * Wraps a Listener so it can be registered with the content session's listener set. Equality
   * follows the wrapped listener, so removeListener can match a freshly built wrapper.
   */
  private static final class ListenerDelegate extends AbstractSessionListener
  {

    private final Listener listener;

    ListenerDelegate(Listener listener)
    {
      this.listener = listener;
    }

    public void sessionEnded(ContentSession contentSession)
      throws Throwable
    {
      // Reads the Session that the constructor stored under the "session" key.
      Session session = (Session)contentSession.getValues().get("session");
      listener.sessionEnded(session);
    }

    public boolean equals(Object obj)
    {
      if(!(obj instanceof ListenerDelegate))
        return false;
      else
        return listener.equals(((ListenerDelegate)obj).listener);
    }

    public int hashCode()
    {
      return listener.hashCode();
    }
  }


  public Session(User user, String site)
  {
    this.user = user;
    try
    {
      sessionSandbox = DataAccess.getApi(this, user.getAccount());
      sessionSite = sessionSandbox.getSite(site);
      setupPublisherNotifier(sessionSite);
    }
    catch(ContentException e)
    {
      // Site lookup failures become unchecked, because the site name is expected to have been
      // verified before this point.
      throw new ContentRuntimeException("com.lansadex.content.app.Session.Session(User,String): Unexpected exception; site name expected to have already been verified: " + e);
    }
    clients = 0;
    session = manager.newSession();
    session.setTimeout(TIMEOUT);
    session.getValues().put("session", this);
    session.release();
  }

  private void setupPublisherNotifier(Site site)
  {
    try
    {
      // Caches the notifier Class in a static field on first use. ContentException and
      // ContentRuntimeException are ignored, so a session still works without a notifier.
      PublisherNotifier notifier = (PublisherNotifier)ImplementationManager.getImplementationFor(publisherNotifierClass != null ? publisherNotifierClass : (publisherNotifierClass = classForName("com.lansadex.content.publish.PublisherNotifier")));
      notifier.setSite(site);
    }
    catch(ContentException e) { }
    catch(ContentRuntimeException e) { }
  }

  /**
   * Throws DoesNotExistException when the manager knows no session with this id.
   */
  public static Session get(String id)
  throws DoesNotExistException
  {
    ContentSession session = manager.getSession(id);
    if(session == null)
        throw new DoesNotExistException("Session not found: " + id);
    else
    {
        session.release();
        return (Session)session.getValues().get("session");
    }
  }

  public synchronized void logOff()
  {
    session.getListeners().remove(user);
    user.logout();
    end();
  }

  public synchronized boolean isLoggedIn()
  {
    // True only while the content session has not ended and the user still reports being logged
    // in.
    return !session.isEnded() && getUser().isLoggedIn();
  }

  public String getId()
  {
    return session.getId();
  }

  public User getUser()
  {
    return user;
  }

  public Site getSite()
  {
    return sessionSite;
  }

  /**
   * An ended session throws DoesNotExistException; otherwise the session's timeout is restarted.
   */
  public void touch()
  throws DoesNotExistException
  {
    if(session.isEnded())
        throw new DoesNotExistException("Session timed out: " + session.getId());
    else
    {
        session.touch();
        return;
    }
  }

  public synchronized void addClient()
  {
    clients++;
  }

  /**
   * Only the call that brings the count to exactly zero ends the session; further calls make the
   * count negative without ending it again.
   */
  public synchronized void removeClient()
  {
    if(--clients == 0)
        end();
  }

  public void end()
  {
    session.end();
  }

  /**
   * Throws SessionExpiredException if the session has already ended.
   */
  public void addListener(Listener listener)
  throws SessionExpiredException
  {
    if(session.isEnded())
        throw new SessionExpiredException("Session already ended");
    else
    {
        session.getListeners().add(new ListenerDelegate(listener));
        return;
    }
  }

  public void removeListener(Listener listener)
  {
    session.getListeners().remove(new ListenerDelegate(listener));
  }

  /**
   * Falls back to a localized unknown-user string if the account or its name cannot be read.
   */
  public String toString()
  {
    try
    {
        return getUser().getAccount().getName();
    }
    catch(Exception e)
    {
        return StringResource.get("UnknownUserName");
    }
  }

  /**
   * Turns a missing class into NoClassDefFoundError, an unchecked error.
   */
  static Class classForName(String className)
  {
    try
    {
        return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
        throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Shared by every Session instance; get(id) looks ids up here.
   */
  private static final SessionManager manager = new StandardSessionManager();
  private static final int TIMEOUT;
  private static final String SESSION = "session";
  private final ContentSession session;
  private final User user;
  private DataAccessApi sessionSandbox;
  private Site sessionSite;
  private int clients;

  /**
   * Filled lazily by setupPublisherNotifier.
   */
  static Class publisherNotifierClass;

  /**
   * Read once when the class loads; every session created afterward uses this timeout.
   */
  static 
  {
    TIMEOUT = ContentSystem.getIntProperty("TimeoutMillis", 0x5265c00); // 24 hours = 86,400,000 ms
  }

}
