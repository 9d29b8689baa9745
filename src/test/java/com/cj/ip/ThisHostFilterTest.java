/*
 * Tests the host filter on a live embedded Jetty server that is started once and shared by all
 * tests, sending raw HTTP/1.0 requests from chosen loopback source addresses and checking the
 * returned status line. Two further tests call the filter directly, using proxy stubs that do
 * nothing.
 */
package com.cj.ip;

import static org.junit.Assert.*;
import java.lang.reflect.Proxy;
import java.net.*;
import java.util.Scanner;
import javax.servlet.*;
import javax.servlet.http.*;
import org.eclipse.jetty.server.*;
import org.eclipse.jetty.servlet.*;
import org.junit.*;

public class ThisHostFilterTest
{
  /**
   * Port 0 asks for any free port, and get reads the real port back through getURI.
   */
  static Server server = new Server(0);

  @BeforeClass
  public static void start() throws Exception
  {
    ServletContextHandler context = new ServletContextHandler();
    context.addFilter(ThisHostFilter.class, "/plain/*", null);
    // The spaces around the first address check trimming, and the hosts test expects localhost to
    // still pass alongside the listed addresses.
    context.addFilter(ThisHostFilter.class, "/hosts/*", null)
      .setInitParameter("host", " 127.0.0.2 ,10.0.0.1");
    context.addServlet(new ServletHolder(new HttpServlet() {
      // An empty service method leaves the default 200 status, so a 200 means the filter let the
      // request through.
      protected void service(HttpServletRequest req, HttpServletResponse res) {}
    }), "/*");
    server.setHandler(context);
    server.start();
  }

  static String get(String from, String path) throws Exception
  {
    int port = server.getURI().getPort();
    // The local end is bound to the from address, so the server sees it as the remote address.
    try (Socket s = new Socket(from, port, InetAddress.getByName(from), 0))
    {
      s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes());
      // The delimiter "\\A" makes next() read everything until the server closes the HTTP/1.0
      // connection.
      return new Scanner(s.getInputStream()).useDelimiter("\\A").next();
    }
  }

  static <T> T empty(Class<T> type)
  {
    // Every method returns null, so a method with a primitive return type would throw on unboxing.
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (p, m, a) -> null));
  }

  @Test
  public void localhostPasses() throws Exception
  {
    for (String from : new String[] { "127.0.0.1", "::1" })
      assertTrue(get(from, "/plain").startsWith("HTTP/1.1 200"));
  }

  @Test
  public void otherAddressIsRefused() throws Exception
  {
    assertTrue(get("127.0.0.3", "/plain").contains("HTTP ERROR 403 The usage is disabled"));
  }

  @Test
  public void hostParamAddsTrimmedExactAddresses() throws Exception
  {
    assertTrue(get("127.0.0.2", "/hosts").startsWith("HTTP/1.1 200"));
    assertTrue(get("127.0.0.1", "/hosts").startsWith("HTTP/1.1 200"));
    assertTrue(get("127.0.0.20", "/hosts").startsWith("HTTP/1.1 403"));
  }

  @Test
  public void nullRemoteAddressPasses() throws Exception
  {
    boolean[] passed = { false };
    // The stub's getRemoteAddr returns null, and a null response is enough because the chain only
    // sets the flag.
    new ThisHostFilter().doFilter(empty(ServletRequest.class), null, (req, res) -> passed[0] = true);
    assertTrue(passed[0]);
  }

  @Test
  public void setFilterConfigKeepsEachInstancesOwn()
  {
    ThisHostFilter one = new ThisHostFilter(), two = new ThisHostFilter();
    FilterConfig a = empty(FilterConfig.class), b = empty(FilterConfig.class);
    one.setFilterConfig(a);
    two.setFilterConfig(b);
    // A second config given to the same instance is expected to leave the first one in place.
    one.setFilterConfig(b);
    assertSame(a, one.getFilterConfig());
    assertSame(b, two.getFilterConfig());
  }
}
