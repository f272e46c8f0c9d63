/*
 * Finds a tenant id for each request and stores it as the request attribute "tenantId" before
 * passing the request down the chain. When the server name contains a fixed marker string, the
 * tenant id is the first dot-separated label of the host name. Otherwise the "tenantId" request
 * parameter is used, and "default" is used when it is absent. The logger is static and can be
 * replaced through setLogger, and every log call first checks it for null.
 */
package com.solnotor.resources.filters;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class filters all incoming requests, looking for the tenantId from the URL.
 */
public class TenantIdFilter
implements Filter
{
	private static Log log = LogFactory.getLog( TenantIdFilter.class );
	/**
	 *  Getter for the logger
	 * @return
	 */
	public static Log getLogger( )
	{
		return log;
	}
	/**
	 * Setter for the logger 
	 * @param logger
	 */
	public static void setLogger( Log logger )
	{
		// Replaces the logger shared by all instances. Passing null turns off logging, because
		// each use of the logger is guarded by a null check.
		log = logger;
	}

	public void destroy(){
		// nothing to destroy
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
		throws IOException,
		ServletException
	{
		String tenantId 	= null;
		String serverName	= request.getServerName();
		
		if( serverName.contains( "asiwealthmanager" ) )
		{
			// figure out who this tenant is
			StringTokenizer st	= new StringTokenizer( serverName, "." );
			// A host with at least three labels, such as a.b.c, gives the tenant id a. A two-label
			// host leaves tenantId null, so no attribute is set.
			if( st.countTokens() >= 3 )
			{
				tenantId = st.nextToken();
			}
			if( null != tenantId )
			{
				request.setAttribute("tenantId", tenantId);
				if( null != log && log.isDebugEnabled() )
				{
					log.debug( "Tenant ID '" + tenantId + "' determined from server name " + serverName );					
				}
			}
		}
		else
		{
			// check the URL for a tenant Id
			tenantId = request.getParameter("tenantId");
			if( null == tenantId )
			{
				if( null != log && log.isDebugEnabled() )
				{
					log.debug("Tenant ID could not be determined from the request. Setting it to 'default'.");
				}
				tenantId = "default";
			}
			else
			{
				if( null != log && log.isDebugEnabled() )
				{
					log.debug("Tenant ID '" + tenantId + "' determined from tenantId request parameter.");					
				}
			}
			request.setAttribute("tenantId", tenantId);
		}
		// This can only be true on the host-name branch, because the parameter branch always ends
		// with a non-null value.
		if( null == tenantId )
		{
			if( null != log && log.isDebugEnabled() )
			{
				log.debug("Tenant ID could not be determined.");
			}			
		}
		try
		{
			chain.doFilter( request, response );
		}
		catch( Throwable e )
		{
			throw e;
		}
	}

	public void init(FilterConfig config) throws ServletException{
		if( null != log && log.isDebugEnabled() )
		{
			log.debug( "TenantIdFilter.init. Filter Name: " + config.getFilterName() );
		}
	}
}
