/*
 * Replaces Spring MVC's default configuration, since it extends WebMvcConfigurationSupport. Every
 * request passes through an EndpointInterceptor, CORS allows any origin for GET and POST with only
 * the Content-Type header, and the handler mapping matches paths case-insensitively through
 * LowerCasePathMatcher.
 */
package bg.syriren.biss.all;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.format.support.FormattingConversionService;
import org.springframework.web.accept.ContentNegotiationManager;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurationSupport;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.servlet.resource.ResourceUrlProvider;

@Configuration("WebConfig")
public class WebConfig extends WebMvcConfigurationSupport {
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(new EndpointInterceptor());
    }

    @Override
    public void addCorsMappings(CorsRegistry registry) {
        registry.addMapping("/**").allowedOrigins("*").allowedMethods("GET", "POST").allowedHeaders("Content-Type");
    }

    @Override
    @Bean
    public RequestMappingHandlerMapping requestMappingHandlerMapping(
            ContentNegotiationManager contentNegotiationManager
            , FormattingConversionService httpMessageConverters
            , ResourceUrlProvider resourceUrlProvider) {

        RequestMappingHandlerMapping requestMappingHandlerMapping =
                new RequestMappingHandlerMapping();
        // Order 0 puts this mapping ahead of handler mappings with a higher order value.
        requestMappingHandlerMapping.setOrder(0);
        // The mapping is built by hand, so the interceptors and the CORS settings from the
        // overrides above reach it only through these explicit calls.
        requestMappingHandlerMapping.setInterceptors(getInterceptors(httpMessageConverters, resourceUrlProvider));
        requestMappingHandlerMapping.setPathMatcher(new LowerCasePathMatcher());
        requestMappingHandlerMapping.setCorsConfigurations(getCorsConfigurations());
        return requestMappingHandlerMapping;
    }
}
