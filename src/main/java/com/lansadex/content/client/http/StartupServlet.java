package com.lansadex.content.client.http;

import com.lansadex.content.ContentSystem;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 *  Servlet whose sole purpose is to start up the application on its
 *  initialization.
 */
public class StartupServlet extends HttpServlet {

    public StartupServlet() {
    }

    /**
     * Startup runs once, when the container initializes this servlet, not per request.
     */
    public void init() throws ServletException {
        ContentSystem.startup();
    }
}
