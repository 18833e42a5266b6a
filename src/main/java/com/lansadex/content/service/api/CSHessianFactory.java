/*
 * Builds client-side ICSService proxies that send each call over Hessian to a given URL. The
 * no-argument getService falls back to the fixed ACCESS_URL.
 */
package com.lansadex.content.service.api;

import com.caucho.hessian.client.HessianProxyFactory;

import java.net.MalformedURLException;

public class CSHessianFactory
{
	public static final String ACCESS_URL = "http://localhost:8080/ptcs/caucho/hessianapi";

	public static void debugLog(String mesg)
	{
		// Debug text goes to standard output, not to a logger.
		System.out.println(mesg);
	}

	protected CSHessianFactory()
	{
	}

	public static ICSService getService(String accessURL) throws MalformedURLException
	{
		HessianProxyFactory factory = new HessianProxyFactory();
		// Overloading is enabled so that ICSService methods sharing a name can be told apart in
		// remote calls.
		factory.setOverloadEnabled(true);
		debugLog("CSHessianFactory : Creating proxy");
		// The interface Class is looked up by name once and cached in icsServiceClass. A badly
		// formed accessURL makes create throw MalformedURLException.
		ICSService csService = (ICSService) factory.create((icsServiceClass == null) ? (icsServiceClass = loadClass("com.lansadex.content.service.api.ICSService")) : icsServiceClass,
				accessURL);
		debugLog("CSHessianFactory : Created proxy to " + accessURL + ", returning");
		return csService;
	}

	public static ICSService getService() throws MalformedURLException
	{
		return getService(ACCESS_URL);
	}
	
	static Class icsServiceClass;
	
	static Class loadClass( String className ) {
	    try {
	        return Class.forName( className );
	    }
	    catch( ClassNotFoundException e ) {
	        throw new NoClassDefFoundError( e.getMessage() );
	    }
	}
	
}
