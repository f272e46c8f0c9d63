package com.solnotor.resources.filters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  This Servlet Filter will retrieve the web.properties resource for a particular tenant.
 */
public class TenantPropertiesFilter 
	implements Filter 
{
	private static final String TENANT_ID					= "tenantId";
	private static final String DEFAULT_THEME				= "defaultTheme";
	private static final String PRODUCT_ID					= "productId";
	private static final String META_INF_WEB_PROPERTIES 	= "/meta-inf/web.properties";

	private static String resourceServiceHost = "http://127.0.0.1:8080";
	private String resourceServiceName = "/resman";

	private static String resmanResourcesURI = "/resources";
	private static String resmanPropertiesURI = "/properties";
	
	private static Log log 				= LogFactory.getLog( TenantPropertiesFilter.class );
	private boolean cachingEnabled 		= false;
	private Map<String,Properties> tenantPropertiesCache = Collections.synchronizedMap( new HashMap<String,Properties>() );
	
	public static void setResourceServiceHost(String val)
	{
		resourceServiceHost = val;
	}
	
	public TenantPropertiesFilter()
	{
		super();
	}
	public void destroy(){}
	protected String createPropertyURIFromTheme( String theme )
	{
		return "/" + theme + ".properties";
	}
	/**
	 *  Returns the URL of a properties resource
	 * @param contextId
	 * @param properties
	 * @return
	 * @throws MalformedURLException
	 */
	protected URL createPropertiesURL( String contextId, String properties )
			throws MalformedURLException
	{
		return createURL( resmanPropertiesURI, contextId, properties );
	}
	/**
	 * Returns the URL of a plain text resource.
	 * @param contextId
	 * @param resource
	 * @return
	 * @throws MalformedURLException
	 */
	protected URL createResourcesURL( String contextId, String resource )
			throws MalformedURLException
	{
		return createURL( resmanResourcesURI, contextId, resource );			
	}
	/**
	 * Returns the base ULR for the resource manager
	 * @return
	 */
	protected String getResourceManagerURL()
	{
		return resourceServiceHost + resourceServiceName;
	}
	
	/**
	 * Creates a URL for the specified path.
	 * @param type - "/resources" or "/properties"
	 * @param tenantId
	 * @param resource
	 * @return
	 * @throws MalformedURLException
	 */
	protected URL createURL( String type, String tenantId, String resource )
		throws MalformedURLException
	{
		StringBuffer buf = new StringBuffer()
			.append( resourceServiceName )
			.append( type )
			.append( "/" )
			.append( encodePathSegment( tenantId ) )
			.append( resource );
		
		return createResourceURL ( buf.toString() ); 
	}
	/**
	 * Encodes a value so that it forms exactly one path segment of an URL.
	 */
	private static String encodePathSegment( String segment )
		throws MalformedURLException
	{
		if( null == segment || segment.isEmpty() || ".".equals( segment ) || "..".equals( segment ) )
		{
			throw new MalformedURLException( "Invalid path segment: " + segment );
		}
		try
		{
			return URLEncoder.encode( segment, "UTF-8" ).replace( "+", "%20" );
		}
		catch( UnsupportedEncodingException e )
		{
			throw new MalformedURLException( e.toString() );
		}
	}
	/**
	 * Returns an URL from the URI.
	 * @param resourceURI
	 * @return
	 * @throws MalformedURLException
	 */
	protected URL createResourceURL( String resourceURI )
			throws MalformedURLException
	{
		StringBuffer buf = new StringBuffer( resourceServiceHost )
			.append( resourceURI );

		return new URL( buf.toString() ); 
	}
	/**
	 *  Implments Filter#doFilter( ServletRequest, ServletResponse, FilterChain );
	 */
	public void doFilter( ServletRequest request, ServletResponse response,
					      FilterChain chain)
			throws IOException, ServletException
	{
		//
		// first, get the tenantId parameter
		//
		String tenantId = (String)request.getAttribute(TENANT_ID);
		if( null != log && log.isDebugEnabled() )
		{
			log.debug("Getting tenant resource properties for Tenant ID " + tenantId);
		}
		try 
		{
			if( null != tenantId && null != resourceServiceHost )
			{
				Properties props = cachingEnabled ? tenantPropertiesCache.get( tenantId ) : null;
				if( null == props )
				{
					props = new Properties();
					// get web.properties from the tenant resource repo
					URL propURL = createResourcesURL( tenantId, META_INF_WEB_PROPERTIES );
					if( null != log && log.isDebugEnabled() )
					{
						log.debug( "Openning stream to " + propURL.toExternalForm() );
					}
					try( InputStream propStream = propURL.openStream() )
					{
						props.load( propStream );
					}
					// now get the theme properties
					String defaultTheme = props.getProperty( DEFAULT_THEME );
					if( null != defaultTheme )
					{
						URL themeURL = createPropertiesURL( tenantId, createPropertyURIFromTheme( defaultTheme ) );
						try( InputStream themeStream = themeURL.openStream() )
						{
							props.load( themeStream );
						}
					}
					// now get the ui templates for this specific product. These are
					// NOT tenant specific.
					String productId = props.getProperty( PRODUCT_ID );
					if( null != productId )
					{
						URL productURL = createPropertiesURL( productId, 
												        	  "/ui-templates.properties" );
						Properties uiTemplates = new Properties();
						try( InputStream productStream = productURL.openStream() )
						{
							uiTemplates.load( productStream );
						}
						// the values for these properties are actual URI references to
						// HTML files; we want the actual file content
						for( Iterator iterator = uiTemplates.keySet().iterator(); iterator.hasNext(); )
						{
							String key 				= (String)iterator.next();
							String resourceURI 		= uiTemplates.getProperty( key );
							URL resourceURL 		= createResourceURL( resourceURI );
							InputStream resourceInputStream = (InputStream)resourceURL.openConnection().getContent();
							try 
							{
								String resourceText = inputStreamToString( resourceInputStream );
								props.setProperty( key, resourceText );							
							}
							catch( Exception e )
							{
								System.err.println( "Warning: Could not read content from " + resourceURL.toExternalForm() + 
													". Exception: " + e.toString() );
							}
						}

					}
					if( cachingEnabled )
					{
						tenantPropertiesCache.put( tenantId, props );
					}
				}
				//
				// now set the properties as request attributes
				//
				for( Iterator iterator = props.keySet().iterator(); iterator.hasNext(); ){
					String key = (String)iterator.next();
					request.setAttribute( key, props.getProperty(key) );
				}
			}
		}
		catch( Exception e )
		{
			if( null != log && log.isErrorEnabled() )
			{
				log.error( "An error occurred while attempting to get the tenant resource properties. " +
						   "Perhaps the environment entry asi/resmanHost was not set in the context file.", 
						   e );
			}
		}
		finally
		{
			chain.doFilter( request, response );			
		}
	}
	/**
	 * Utility for reading an InputStream to a String
	 */
	protected String inputStreamToString(InputStream is) 
	    throws IOException 
	{
	    try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
	        StringBuilder builder = new StringBuilder();
	        String line = null;
	        while ((line = reader.readLine()) != null) {
	            builder.append(line + "\n");
	        }
	        return builder.toString();
	    }
	}

	public void init(FilterConfig config) throws ServletException {
		if( null != log && log.isDebugEnabled() )
		{
			log.debug( "TenantPropertiesFilter. Filter Name: " + config.getFilterName() );
		}
		//
		// get the resource service name (e.g. "/resman")
		String temp = config.getInitParameter( "resourceServiceName" );
		if( null != temp ){
			resourceServiceName = temp;
		}
		//
		// get the resource service host (e.g. "http://localhost:8080") from the environment entry asi/resmanHost
		try
		{
			setResourceServiceHost( (String)new InitialContext().lookup( "java:comp/env/asi/resmanHost" ) );
		}
		catch( NamingException e )
		{
			// no such entry: the default host stays
		}
		//
		// is caching enabled?
		temp = config.getInitParameter( "enableCaching" );
		if( null != temp ){
			cachingEnabled = Boolean.parseBoolean(temp);
			System.out.println( "TenantPropertiesFilter cachingEnabled: " + cachingEnabled );
		}

	}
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
		log = logger;
	}	
}
