/*
 * Announces this web application's lifecycle over UDP multicast. On initialization it lets context
 * parameters override the static defaults, binds a datagram socket to the broadcast port and sends
 * an "initialized" message. It then starts a daemon thread that sends "heartbeat" messages at the
 * configured period. On destruction it raises the stop flag, sends "destroyed" and closes the
 * socket. Each message is a Java-serialized map holding the context path, the event name, the send
 * time and this listener's construction time. The settings are static, so they are shared by every
 * instance loaded by the same class loader.
 */
package com.solnotor.web.listeners;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 *  This class listens for lifecycle events on the ServletContext. When 
 *  the ASIServletContextListener receives a servletContextInitialized event,
 *  it optionally begins broadcasting heartbeat messages (if the heartbeat
 *  frequency is set > 0).
 *
 */
public class ASIServletContextListener 
	implements ServletContextListener
{
	private static String multicastGroupAddress = "225.0.0.1";
	private static int destinationPortNumber	= 2113;
	private static int broadcastPortNumber		= 2112;
	private static int heartbeatFrequencySecs	= 60;
	
	private ServletContext context;
	private DatagramSocket socket;
	private InetAddress group;
	/**
	 * This is volatile because the container thread writes it in contextDestroyed while the
	 * heartbeat thread reads it.
	 */
	private volatile boolean stopHeartbeat = false;
	private long startTime;

	public ASIServletContextListener()
	{
		super();
		// The construction time is sent unchanged as "st" in every message, next to the
		// per-message time "ts".
		startTime = System.currentTimeMillis();
	}
	public String getMulticastGroup() 
	{
		return multicastGroupAddress;
	}
	public static void setMulticastGroup(String multicastGroup) 
	{
		multicastGroupAddress = multicastGroup;
	}
	public static int getDestinationPort() 
	{
		return destinationPortNumber;
	}
	public static void setDestinationPort(int destinationPort) 
	{
		destinationPortNumber = destinationPort;
	}
	public static int getBroadcastPort() 
	{
		return broadcastPortNumber;
	}
	public static void setBroadcastPort(int broadcastPort) 
	{
		broadcastPortNumber = broadcastPort;
	}
	public static int getHeartbeatFrequency() 
	{
		return heartbeatFrequencySecs;
	}
	public static void setHeartbeatFrequency(int heartbeatFrequency) 
	{
		heartbeatFrequencySecs = heartbeatFrequency;
	}	
	/**
	 * Implements ServletContextListener#contextDestroyed
	 * 
	 */
	public void contextDestroyed(ServletContextEvent event) 
	{
		System.out.println( "Context destroyed" );
		// The heartbeat thread only checks this flag between sleeps, so it stops within one period
		// rather than at once.
		stopHeartbeat = true;
		try 
		{
			broadcastMessage( createBroadcastMessage( "destroyed" ) );
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		if( null != socket )
		{
			socket.close();		
		}
		// The context is cleared only after the "destroyed" message is built, because
		// createBroadcastMessage reads the context path.
		context = null;
	}
	/**
	 * Implements ServletContextListener#contextInitialized
	 */
	public void contextInitialized(ServletContextEvent event) 
	{
		context = event.getServletContext();
		String contextPath = context.getContextPath();
		//
		// the context parameters that are present replace the defaults
		String temp = context.getInitParameter( "multicastGroup" );
		if( null != temp ){
			setMulticastGroup( temp );
		}
		temp = context.getInitParameter( "destinationPort" );
		if( null != temp ){
			// A non-numeric value makes Integer.parseInt throw NumberFormatException, which is not
			// caught in this method.
			setDestinationPort( Integer.parseInt( temp ) );
		}
		temp = context.getInitParameter( "broadcastPort" );
		if( null != temp ){
			setBroadcastPort( Integer.parseInt( temp ) );
		}
		temp = context.getInitParameter( "heartbeatFrequency" );
		if( null != temp ){
			setHeartbeatFrequency( Integer.parseInt( temp ) );
		}
		System.out.println(contextPath + " Heartbeat frequency set to " + heartbeatFrequencySecs + " seconds");
		System.out.println(contextPath + " multicast IP address (group) set to " + multicastGroupAddress);
		System.out.println(contextPath + " destination port set to " + destinationPortNumber);
		System.out.println(contextPath + " broadcast port set to " + broadcastPortNumber);
		
		try
		{
			// If the port cannot be bound, a SocketException skips the rest of this block. The
			// socket then stays null, so no heartbeat is started and broadcastMessage sends
			// nothing.
			socket  = new DatagramSocket( broadcastPortNumber );
			group = InetAddress.getByName( multicastGroupAddress );
			try 
			{
				broadcastMessage( createBroadcastMessage( "initialized" ) );
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			// A zero or negative frequency turns off only the heartbeat. The "initialized" and
			// "destroyed" messages are still sent.
			if( heartbeatFrequencySecs > 0 )
			{
				startHeartbeat();
			}
		}
		catch (SocketException se)
		{
			se.printStackTrace();
		}
		catch (UnknownHostException ue)
		{
			ue.printStackTrace();
		}
	}
	/**
	 * Sends to the group resolved at initialization, on the destination port read at send time.
	 * Send errors are printed and not rethrown.
	 */
	private void broadcastMessage( byte[] message ) 
 	{
		// the socket is missing if it could not be opened in contextInitialized
		if( null == socket )
		{
			return;
		}
		try 
		{
			DatagramPacket packet = new DatagramPacket( message, 
														message.length,
														group, 
														destinationPortNumber );
			socket.send(packet);
		} 
		catch (UnknownHostException e1) 
		{
			e1.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	private byte[] createBroadcastMessage( String event )
		throws IOException
	{
		Map<String,String> dataMap = new HashMap<String,String>();
		dataMap.put( "context", context.getContextPath() );
		dataMap.put( "event", event );
		dataMap.put( "ts", Long.toString( System.currentTimeMillis() ) );
		dataMap.put( "st", Long.toString( startTime ) );

		ByteArrayOutputStream bits = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream( bits );
    
		oos.writeObject( dataMap );
    
		return bits.toByteArray();
  	}
	private void startHeartbeat()
	{
		// With the default of 60 seconds, this gives 60 * 1000 = 60000 ms between heartbeats.
		long sleepMillis = heartbeatFrequencySecs * 1000;
		Thread t = new Thread( 
			new Runnable()
			{
				public void run() 
				{
					while( !stopHeartbeat )
					{
						try 
						{
							broadcastMessage( createBroadcastMessage( "heartbeat" ) );
						} 
						catch ( IOException e1) 
						{
							e1.printStackTrace();
						}						
						try 
						{
							Thread.sleep( sleepMillis );
						} 
						catch (InterruptedException e) 
						{
							// An interrupt only cuts the current sleep short and the loop goes on.
							// The loop ends only when stopHeartbeat is set.
							e.printStackTrace();
						}
					}
				}
			});
		// As a daemon, this thread does not keep the JVM running.
		t.setDaemon( true );
		t.start();
	}
}
