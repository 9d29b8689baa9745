package com.cj.ip;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Used to disable resources for none localhost users
 *
 * <p>
 * The host parameter can be used to enable IP addresses.
 * </p>
 */
public class ThisHostFilter implements Filter
{
private static final String VERSION = "ver. 1.1",
CPR = "(c) Examplesoft mailto:info@vendor.example",
HOST         = "host";
private static final String LOCALHOST = "127.0.0.1,[0:0:0:0:0:0:0:1]";

private FilterConfig config;
/**
 * Per instance: once this instance has its config, setFilterConfig calls on it do nothing.
 */
private boolean no_init = true;
  public ThisHostFilter()
  {
  }

  public void init(FilterConfig config)
  throws ServletException
  {
    this.config = config;
    no_init     = false;
    System.out.println("ThisHost filter "+CPR+" "+VERSION);
  }

  public void destroy()
  {
     config = null;
  }

  public FilterConfig getFilterConfig()
  {
     return config;
  }

  public void setFilterConfig(FilterConfig config)
  {
    if (no_init)
    {
      no_init     = false;
      this.config = config;
      System.out.println("Route filter "+CPR+" "+VERSION);
    }
  }

  public void doFilter( ServletRequest req, ServletResponse res, FilterChain chain )
  throws IOException, ServletException
  {
    String host = req.getRemoteAddr();
    // A null remote address skips the check.
    if (host == null)
      chain.doFilter( req, res );
    else
    {
      String ths = config.getInitParameter( HOST );
      if (ths == null)
        ths = LOCALHOST;
      else
        ths = ths+","+LOCALHOST;
      // the remote address must equal one entry of the comma separated list
      boolean allowed = false;
      String[] hosts = ths.split(",");
      // Entries are trimmed and compared as exact strings, with no ranges or wildcards.
      for (int i = 0; i < hosts.length; i++)
        if (hosts[i].trim().equals(host))
          allowed = true;
      if (allowed)
        chain.doFilter( req, res );
      else
      {
        ((HttpServletResponse)res).sendError(HttpServletResponse.SC_FORBIDDEN, "The usage is disabled" );
      }
    }
  }
}
