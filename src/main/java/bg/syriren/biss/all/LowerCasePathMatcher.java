/*
 * Lower-cases both the pattern and the request path before Ant-style matching, so a mapping for
 * /getInfo also matches /GETINFO or /getinfo; WebConfig installs it.
 */
package bg.syriren.biss.all;

import java.util.Map;

import org.springframework.util.AntPathMatcher;

class LowerCasePathMatcher extends AntPathMatcher {

    @Override
    protected boolean doMatch(String pattern, String path, boolean fullMatch, Map uriTemplateVariables) {
        return super.doMatch(pattern.toLowerCase(), path.toLowerCase(), fullMatch, uriTemplateVariables);
    }
}
