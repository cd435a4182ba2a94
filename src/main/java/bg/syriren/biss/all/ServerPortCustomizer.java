/*
 * Chooses the embedded web server's port from the comma-separated biss.ports property. parsePorts
 * turns the property into a list once injection is done, and when Spring Boot customizes the
 * server factory, customize picks the first listed port that can currently be bound.
 */
package bg.syriren.biss.all;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.server.ConfigurableWebServerFactory;
import org.springframework.boot.web.server.WebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.stereotype.Component;

@Component("ServerPortCustomizer")
public class ServerPortCustomizer implements WebServerFactoryCustomizer {

    @Value("${biss.ports}")
    private String portsConfig;

    private List<Integer> candidatePorts;

    @PostConstruct
    public void parsePorts() {
        // Entries are trimmed, so " 8090, 8091" gives [8090, 8091]; an empty or non-numeric entry
        // throws NumberFormatException and the bean fails to start.
        candidatePorts = new ArrayList<>(Arrays.stream(portsConfig.split(","))
                .map(String::trim)
                .map(Integer::parseInt)
                .toList());
    }

    public void applyPort(ConfigurableWebServerFactory factory) {
        int port = findFreePort();
        factory.setPort(port);
    }

    private int findFreePort() {
        for (int port : candidatePorts) {
            // Opening and at once closing a ServerSocket tests the port; another process can still
            // take it before the server binds.
            try (ServerSocket socket = new ServerSocket(port)) {
                return port;
            } catch (IOException e) {
                // port is taken, try the next one
            }
        }
        // Reached only when every listed port is busy or the list yields none.
        throw new PortUnavailableException();
    }

    @Override
    public void customize(WebServerFactory factory) {
        ConfigurableWebServerFactory webServerFactory = (ConfigurableWebServerFactory) factory;
        applyPort(webServerFactory);
    }
}
