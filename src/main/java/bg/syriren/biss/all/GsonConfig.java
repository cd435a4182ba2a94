/*
 * Registers a single Spring bean named Gson, a Gson instance that writes HTML characters
 * unescaped.
 */
package bg.syriren.biss.all;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration("GsonConfig")
public class GsonConfig {
    @Bean("Gson")
    public Gson gson() {
        // By default Gson writes characters such as <, > and & as Unicode escapes in JSON output.
        return new GsonBuilder().disableHtmlEscaping().create();
    }
}
