/*
 * Forwards each incoming servlet request to the server named by the "target-server" init parameter
 * and relays the reply. The target URL is that parameter, then the request URI, then any query
 * string. The request carries a body only when one is signalled. Request headers are copied. A new
 * client executes the call, and the status, headers and body are written back. The client is shut
 * down afterwards.
 */
package com.servlet.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class ProxyServlet extends HttpServlet {
	
	private static final String TARGET_SERVER = "target-server";
	private static final int STREAMS_GRAN = 4096;
	
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp)throws ServletException, IOException {
		String host = getServletConfig().getInitParameter(TARGET_SERVER);
		if(host==null || host.isEmpty()) {
			// Checked on every request, so a missing parameter fails each call rather than
			// startup.
			throw new IllegalStateException(String.format("Initialization parameter \"%s\" is required!",TARGET_SERVER));
		}
		StringBuilder path = new StringBuilder();
		path.append(host);
		path.append(req.getRequestURI());
		String qs = req.getQueryString();
		if(qs!=null)path.append("?").append(qs);
		
		final String method = req.getMethod();
		int requestContentLength = req.getContentLength();
		HttpRequestBase request = null;
		// getContentLength() returns -1 when the length is unknown, so 0, or -1 without a
		// Transfer-Encoding (chunked) body, builds a request with no body.
		if (requestContentLength < 1 && req.getHeader("Transfer-Encoding") == null) {
			// Both request kinds report the incoming method name, so any verb, custom ones
			// included, is forwarded unchanged.
			request = new HttpRequestBase() {
				@Override
				public String getMethod() {
					return method;
				}
			};
		} else {
			HttpEntityEnclosingRequestBase entityRequestBase = new HttpEntityEnclosingRequestBase() {
				@Override
				public String getMethod() {
					return method;
				}
			};
			// A length of -1 for a chunked body passes through as unknown length.
			entityRequestBase.setEntity(new InputStreamEntity(req.getInputStream(), requestContentLength));
			request = entityRequestBase;
		}
		try {
			request.setURI(new URI(path.toString()));
		} catch (URISyntaxException e) {
			// Only the message is kept; the cause is not chained.
			throw new ServletException("URISyntaxException: " + e.getMessage());
		}
		// Content-Length, Transfer-Encoding and Host are set by the client for the target request
		Enumeration<String> names = req.getHeaderNames();
		while(names.hasMoreElements()) {
			String name = names.nextElement();
			String hName = name.toLowerCase();
			if (!hName.equals("content-length") && !hName.equals("host") && !hName.equals("transfer-encoding"))
				for (Enumeration<String> values = req.getHeaders(name); values.hasMoreElements();)
					request.addHeader(name, values.nextElement());
		}
		HttpClient httpclient = new DefaultHttpClient();
		try {
	    	HttpResponse response = httpclient.execute(request);
	    	StatusLine status = response.getStatusLine();
			// Status and headers must be set before the body is written, because writing can
			// commit the response.
			resp.setStatus(status.getStatusCode());
			Header[] headers = response.getAllHeaders();
			for (int i = 0; i < headers.length; i++) {
			    Header header = headers[i];
			    // Hop-by-hop headers belong to the target's connection, not to the decoded body copied here.
			    String hName = header.getName().toLowerCase();
			    if (hName.equals("transfer-encoding") || hName.equals("connection"))
			    	continue;
			    resp.addHeader(header.getName(), header.getValue());
			}
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				try(InputStream is = entity.getContent();
					OutputStream os = resp.getOutputStream()){
					byte[] buf = new byte[STREAMS_GRAN];
					// Copies until read returns -1.
					for(int read = is.read(buf); read != -1; read = is.read(buf)) {
						os.write(buf,0,read);
					}
				}
			}
		} finally {
			// Runs even when execute or the copy throws, so the client's connections are always
			// released.
			httpclient.getConnectionManager().shutdown();
		}
	}
}
