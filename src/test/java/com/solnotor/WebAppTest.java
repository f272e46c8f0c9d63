/*
 * Tests that start the webapp in embedded Jetty, with a directory of static files served at
 * /resman standing in for the resman service. The asi/resmanHost JNDI entry is pointed at the same
 * server, so the filters' lookups reach those files. Each test calls start first, which sets the
 * shared server and port that get uses and that stop shuts down. Tests send raw HTTP GETs and look
 * for key=value lines in the page, or read UDP datagrams that the listener sends.
 */
package com.solnotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.Stream;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.plus.jndi.EnvEntry;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Deploys src/main/webapp through its web.xml in an embedded Jetty, beside the resman stand-in at /resman,
 * and reads the page that shows what the filters computed.
 */
public class WebAppTest
{
	/**
	 * JUnit gives each test a fresh directory and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	/**
	 * Set by start and read by get and stop; stays null if a test fails before start.
	 */
	private Server server;
	private int port;

	/**
	 * resmanDir is the directory served at /resman, and a non-null overrideDescriptor is applied
	 * on top of web.xml.
	 */
	private void start( String resmanDir, String overrideDescriptor ) throws Exception
	{
		// Binding port 0 makes the OS pick a free port; the socket is closed right away so Jetty
		// can bind that number.
		try( ServerSocket free = new ServerSocket( 0 ) )
		{
			port = free.getLocalPort();
		}
		server = new Server( port );
		WebAppContext webapp = new WebAppContext( "src/main/webapp", "/" );
		// The env and plus configurations make EnvEntry values visible through JNDI to the webapp.
		webapp.addConfiguration( new EnvConfiguration(), new PlusConfiguration(), new AnnotationConfiguration() );
		if( null != overrideDescriptor )
		{
			webapp.addOverrideDescriptor( overrideDescriptor );
		}
		// asi/resmanHost points at this server rather than at port 8080
		new EnvEntry( webapp, "asi/resmanHost", "http://localhost:" + port, true );
		ServletContextHandler resman = new ServletContextHandler( null, "/resman" );
		resman.setResourceBase( resmanDir );
		resman.addServlet( DefaultServlet.class, "/" );
		server.setHandler( new ContextHandlerCollection( resman, webapp ) );
		server.start();
	}

	@After
	public void stop() throws Exception
	{
		if( null != server )
		{
			server.stop();
		}
	}

	/** The whole HTTP response to a GET of path, sent with the given Host header. */
	private String get( String host, String path ) throws IOException
	{
		try( Socket socket = new Socket( "localhost", port ) )
		{
			// HTTP/1.0 without keep-alive makes the server close the connection after replying, so
			// readAllBytes ends there and returns the status line, headers and body.
			socket.getOutputStream().write( ( "GET " + path + " HTTP/1.0\r\nHost: " + host + "\r\n\r\n" ).getBytes( StandardCharsets.UTF_8 ) );
			return new String( socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
		}
	}

	@Test
	public void tenantIdFromHostNameElseParameterElseDefault() throws Exception
	{
		start( "stubs/resman", null );
		// The first label of a three-label host gives the tenant, even with no parameter.
		assertTrue( get( "acme.asiwealthmanager.com", "/" ).contains( "\ntenantId=acme\n" ) );
		assertTrue( get( "localhost", "/?tenantId=acme" ).contains( "\ntenantId=acme\n" ) );
		assertTrue( get( "localhost", "/" ).contains( "\ntenantId=default\n" ) );
		// fewer than three labels: no tenant
		assertFalse( get( "asiwealthmanager.com", "/?tenantId=acme" ).contains( "\ntenantId=" ) );
	}

	@Test
	public void tenantPropertiesFromResman() throws Exception
	{
		start( "stubs/resman", null );
		String page = get( "localhost", "/?tenantId=acme" );
		assertTrue( page.contains( "\ncompanyName=Acme Wealth\n" ) );		// web.properties
		assertTrue( page.contains( "\nbackgroundColor=#003366\n" ) );		// its theme
		// The template shows up HTML-escaped in the page.
		assertTrue( page.contains( "&lt;div class=\"header\"&gt;Portal header&lt;/div&gt;" ) );	// the product's UI template
		// resman answers 404 for an unknown tenant: the page is still served, with tenantId alone
		page = get( "localhost", "/?tenantId=nobody" );
		// A failed resman lookup still yields a 200 page.
		assertTrue( page.startsWith( "HTTP/1.1 200" ) );
		assertTrue( page.contains( "\ntenantId=nobody\n" ) );
		assertFalse( page.contains( "\nproductId=" ) );
	}

	@Test
	public void listenerSendsInitializedHeartbeatAndDestroyed() throws Exception
	{
		// Bound before start so the initialized datagram is not missed; after 10000 ms without a
		// datagram, receive throws and the test fails instead of hanging.
		try( DatagramSocket receiver = new DatagramSocket( 2113, InetAddress.getByName( "127.0.0.1" ) ) )
		{
			receiver.setSoTimeout( 10000 );
			start( "stubs/resman", null );
			for( String event : new String[] { "initialized", "heartbeat", "destroyed" } )
			{
				// destroyed is only sent on shutdown, so the server is stopped before waiting for
				// that third datagram.
				if( "destroyed".equals( event ) )
				{
					server.stop();
				}
				DatagramPacket packet = new DatagramPacket( new byte[4096], 4096 );
				receiver.receive( packet );
				// Each datagram holds one Java-serialized Map, read from only the received length
				// of the 4096-byte buffer.
				Map<?,?> message = (Map<?,?>)new ObjectInputStream( new ByteArrayInputStream( packet.getData(), 0, packet.getLength() ) ).readObject();
				assertEquals( event, message.get( "event" ) );
				// The webapp is deployed at /, whose context path is the empty string.
				assertEquals( "", message.get( "context" ) );
			}
		}
	}

	@Test
	public void cachingKeepsTheFirstAnswerOnlyWhenEnabled() throws Exception
	{
		Path stubs = Paths.get( "stubs/resman" );
		// web.xml leaves caching off; an override descriptor turns it on
		Path override = temp.newFile().toPath();
		Files.writeString( override, "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"4.0\"><filter>"
			+ "<filter-name>TenantPropertiesFilter</filter-name><init-param><param-name>enableCaching</param-name>"
			+ "<param-value>true</param-value></init-param></filter></web-app>" );
		// Each round works on its own copy, so the first round's edit cannot affect the second.
		for( boolean caching : new boolean[] { true, false } )
		{
			// a copy of the stand-in data, whose web.properties changes between two requests
			Path resman = temp.getRoot().toPath().resolve( "resman-" + caching );
			// Files.walk lists a directory before its contents, so stubs/resources is copied to
			// resman-true/resources before any file inside it.
			try( Stream<Path> files = Files.walk( stubs ) )
			{
				for( Path f : (Iterable<Path>)files::iterator )
				{
					Files.copy( f, resman.resolve( stubs.relativize( f ) ) );
				}
			}
			start( resman.toString(), caching ? override.toString() : null );
			assertTrue( get( "localhost", "/?tenantId=acme" ).contains( "\ncompanyName=Acme Wealth\n" ) );
			Path webProperties = resman.resolve( "resources/acme/meta-inf/web.properties" );
			Files.writeString( webProperties, Files.readString( webProperties ).replace( "Acme Wealth", "Acme Changed" ) );
			String expected = caching ? "Acme Wealth" : "Acme Changed";
			assertTrue( get( "localhost", "/?tenantId=acme" ).contains( "\ncompanyName=" + expected + "\n" ) );
			// Stopped inside the loop because the next start replaces server and port, and stop
			// only shuts down the last one.
			server.stop();
		}
	}
}
