<%@ page contentType="text/html; charset=UTF-8" session="false" import="java.util.Enumeration" %>
<html>
<head><title>Tenant properties</title></head>
<body>
<h1>Request attributes set by the tenant filters</h1>
<pre>
<%
	for( Enumeration<String> names = request.getAttributeNames(); names.hasMoreElements(); )
	{
		String name = names.nextElement();
		String line = name + "=" + request.getAttribute( name );
		out.println( line.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ) );
	}
%>
</pre>
</body>
</html>
