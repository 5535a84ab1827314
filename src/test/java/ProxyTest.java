/*
 * Tests the proxy end to end over real HTTP on port 8089 and RMI on port 34546, ports that differ
 * from the proxy's defaults. A synchronized flag starts the proxy once per JVM, so tests in this
 * class and in others can share it. One test registers an echo service and checks how the path,
 * query and body reach it. The other registers a plain HttpHandler through the deprecated
 * overload.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.rmi.registry.LocateRegistry;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ProxyTest {
    static final String RMI_PORT = "34546";
    private static boolean demarre;

    /**
     * A second Proxy.main would try to create another registry and HTTP server on the same ports
     * and fail, hence the flag.
     */
    static synchronized void demarrerProxy() throws IOException {
        if (!demarre)
            Proxy.main(new String[]{RMI_PORT, "8089"});
        demarre = true;
    }

    static HttpResponse<String> envoyer(String methode, String chemin, String corps) throws Exception {
        HttpRequest requete = HttpRequest.newBuilder(URI.create("http://localhost:8089" + chemin))
                .method(methode, HttpRequest.BodyPublishers.ofString(corps)).build();
        return HttpClient.newHttpClient().send(requete, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void testProxyRenvoieLaRequete() throws Exception {
        demarrerProxy();
        TestProxy.main(new String[]{"localhost", RMI_PORT});
        // Query values are URL-decoded, so %20 becomes a space.
        assertEquals("methode : PUT\npaths : [db, a, b]\narguments : {x=1, y=deux mots}\nbody : hello",
                envoyer("PUT", "/db/a/b?x=1&y=deux%20mots", "hello").body());
        // The trailing slash and the missing query give paths [db] and empty arguments.
        assertEquals("methode : GET\npaths : [db]\narguments : {}\nbody : ", envoyer("GET", "/db/", "").body());
    }

    @Test
    void handlerDeprecieServiLuiMeme() throws Exception {
        demarrerProxy();
        ProxyI proxy = (ProxyI) LocateRegistry.getRegistry("localhost", Integer.parseInt(RMI_PORT)).lookup("proxy");
        // Bonjour is not a remote object, so RMI copies it by serialization and the copy then runs
        // inside the proxy's server.
        proxy.enregistrerService("/ancien", new Bonjour());
        assertEquals("bonjour /ancien/x", envoyer("GET", "/ancien/x", "").body());
    }

    /**
     * Writes the reply and closes the exchange itself, because the deprecated overload installs it
     * unwrapped. getRequestURI holds the path without the host, giving "bonjour /ancien/x".
     */
    static class Bonjour implements HttpHandler, Serializable {
        @Override
        public void handle(HttpExchange echange) throws IOException {
            byte[] reponse = ("bonjour " + echange.getRequestURI()).getBytes();
            echange.sendResponseHeaders(200, reponse.length);
            echange.getResponseBody().write(reponse);
            echange.close();
        }
    }
}
