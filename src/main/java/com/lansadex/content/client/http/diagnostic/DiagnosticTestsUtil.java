/*
 * Runs diagnostic checks for content publishing and gateway access. publishToTargetAndVerify
 * uploads a small test file over FTP to a publish location. It then requests the same file name
 * from a browser location and expects HTTP 200. Upload failures surface as BadDestinationException
 * and browse failures as IOException, and the uploaded file is removed in either case.
 * authenticateGateway turns a gatewayed portlet request into a content server session, and accepts
 * only administrators.
 */
package com.lansadex.content.client.http.diagnostic;

import com.lansadex.content.app.Session;
import com.lansadex.content.app.User;
import com.lansadex.content.publish.BadDestinationException;
import com.lansadex.content.util.file.FileTransferAgent;
import com.lansadex.remote.portlet.IPortletContext;
import com.lansadex.remote.portlet.IPortletRequest;
import com.lansadex.remote.portlet.PortletContextFactory;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DiagnosticTestsUtil {
  /**
   * Fixed text written into the test file; the check only needs the file to exist and be served.
   */
  private final static String fileContents = "testestestetsetsetestetstestets";

  /**
   * Both locations must point at the same directory through different protocols, because the one
   * generated file name is appended to each.
   */
  public static void publishToTargetAndVerify( String userName, String password, String publishTargetLocation, String browserTargetLocation )
    throws BadDestinationException, IOException {

      boolean fileTransfered = false;

      // The name is "test", then the current milliseconds, then a random number from 0 to 99, then
      // ".gif". For example, millis 1234 and random 7 give "test12347.gif", which makes clashes
      // between concurrent runs unlikely.
      int randomInt = ( new Random() ).nextInt( 100 );
      String fileName = new StringBuffer( "test" ).append( Long.toString( System.currentTimeMillis() ) )
                                                  .append( Integer.toString( randomInt ) )
                                                  .append(".gif")
                                                  .toString();

      URL fileLocationURL = null;
      URL browserLocationURL = null;
      try {
        //transfer a test file to the publish target location, using the given ftp user and password
        try {
          fileLocationURL = new URL(appendFilePath( publishTargetLocation,fileName));
          FileTransferAgent.setFtpUser( userName, password );
          StringReader input = new StringReader(fileContents);
          FileTransferAgent.transfer( input, fileLocationURL);
        } 
        catch ( Throwable t ) 
        {  
          // Any upload failure, including a malformed publish URL, is reported as
          // BadDestinationException so callers can tell it apart from the IOException of the
          // browse check.
          throw new BadDestinationException(t.getMessage(), null, t);
        }
        // Set only after the transfer returns, so the finally block removes only a file that was
        // actually uploaded.
        fileTransfered = true;
        
        browserLocationURL = new URL(appendFilePath( browserTargetLocation,fileName));
        // An IOException from this check still propagates, but only after the finally block has
        // tried to clean up.
        connectAndCheckResponseCode(browserLocationURL);
     }finally {
       //remove the test file
       try{
          if ( fileLocationURL != null && fileTransfered) {
            FileTransferAgent.remove(fileLocationURL);
          }
        }catch( IOException ioe ){
        // ignore if we really didn't put the file up
        }
     }
  }
  
  /**
   * Only HTTP connections have their status checked; any other connection passes as soon as
   * connect() succeeds.
   */
  protected static void connectAndCheckResponseCode(URL url) throws IOException{
      URLConnection connection = url.openConnection();
      connection.connect();
      if (connection instanceof HttpURLConnection) {
        int responseCode = ((HttpURLConnection)connection).getResponseCode();
        if (HttpURLConnection.HTTP_OK != responseCode) {
          throw new IOException("Connect Failed.  HTTP response code: " + responseCode);
        }
      }
  }
  
  /**
   * Inserts a slash only when basePath lacks one, so "/pub" and "/pub/" both give "/pub/a.gif" for
   * path "a.gif".
   */
  private static String appendFilePath( String basePath, String path ){
    StringBuffer resultPath = new StringBuffer(basePath);
    if(basePath.endsWith("/"))
      resultPath.append(path);
    else{
      resultPath.append("/");
      resultPath.append(path);
    }
    return resultPath.toString();
  }
  
  /**
   * Returns null when the request did not come through the gateway. Otherwise it logs in as the
   * portlet user's ID and name, and throws GeneralSecurityException when that user is not an
   * administrator.
   */
  public static Session authenticateGateway( HttpServletRequest request,
                                             HttpServletResponse response )
      throws Exception {

    Session contentServerSession = null;
    IPortletContext portletContext = PortletContextFactory.createPortletContext( request,
                                                                                 response );
    IPortletRequest portletRequest = portletContext.getRequest();
    // is this really a from the gateway?
    if ( portletRequest != null && portletRequest.isGatewayed() ) {
      String userName = portletContext.getUser().getUserName();
      int userId = portletContext.getUser().getUserID();
      contentServerSession = User.login( userId, userName );
      // ensure logged user is admin, if not yoink him out
      if ( !contentServerSession.getUser().isAdministrator() ) {
        throw new GeneralSecurityException();
      }
    } else {
      // not coming from the portal, now what?
      return null;
    }
    return contentServerSession;
  }
}
