package com.lansadex.content.client.http;

import javax.servlet.ServletException;

import org.springframework.web.context.ContextLoaderServlet;

public class WorkflowContextServlet extends ContextLoaderServlet {

    /**
     * Creates the Spring root application context when the servlet starts.
     */
    public void init() throws ServletException {
        // Call superclass to get the root context created and available.
        super.init();

    }

}
