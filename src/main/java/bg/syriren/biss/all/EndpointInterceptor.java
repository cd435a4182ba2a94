/*
 * Spring MVC interceptor that runs the ApiGuard and ClientGuard checks before each handled
 * request, then logs the method and servlet path.
 */
package bg.syriren.biss.all;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component( "EndpointInterceptor" )
public class EndpointInterceptor implements HandlerInterceptor
{
	private final static Logger logger = LogManager.getLogger( EndpointInterceptor.class );
	
	@Override
	public boolean preHandle( HttpServletRequest request, HttpServletResponse response, Object handler )
	{
		ApiGuard.check();
		
		ClientGuard.check();		
		
		logger.info( "{} request on path: {}", request.getMethod(), request.getServletPath() );

		// Returns true whenever both checks return normally, so a request can be stopped here only
		// by an exception from one of them.
		return true;
	}
}
