/*
 * Runs an HTTP server and publishes, through an RMI registry, an object that lets remote services
 * claim URL prefixes on that server. main starts the HTTP server first, then binds the exported
 * proxy under the name "proxy". Each registration replaces whatever handler already held that
 * prefix. The two non-deprecated registrations both go through servir, which builds one
 * HttpHandler per prefix: it splits the path into segments, decodes the query into a map, reads
 * the whole body, passes these four values to the service and writes its bytes back with status
 * 200, labelled JSON for the JSON variant.
 */
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Proxy implements ProxyI {
    // garde le proxy exporté en vie tant que le programme tourne
    private static Proxy proxy;
    /**
     * Shared by every registration; contexts are added to and removed from it while it is already
     * serving requests.
     */
    private final HttpServer serveur;

    public Proxy(HttpServer serveur) {
        this.serveur = serveur;
    }

    public static void main(String[] args) throws IOException {
        // The first argument sets the RMI port and the second the HTTP port, so the HTTP port can
        // only be changed when the RMI port is given too.
        int rmi_port = 34545;
        int http_port = 8080;
        if (args.length > 0) {
            rmi_port = Integer.parseInt(args[0]);
            if (args.length > 1)
                http_port = Integer.parseInt(args[1]);
        }
        HttpServer serveur = HttpServer.create(new InetSocketAddress(http_port), 0);
        serveur.start();
        proxy = new Proxy(serveur);
        Registry registry = LocateRegistry.createRegistry(rmi_port);
        // Port 0 exports the object on an anonymous port, and rebind overwrites any earlier
        // binding of the same name in this registry.
        registry.rebind("proxy", UnicastRemoteObject.exportObject(proxy, 0));
    }

    @Override
    @Deprecated
    public synchronized void enregistrerService(String prefixPath, HttpHandler handler) {
        try {
            serveur.removeContext(prefixPath);
        } catch (IllegalArgumentException e) { // aucun service sur ce préfixe
        }
        serveur.createContext(prefixPath, handler);
    }

    @Override
    public void enregistrerService(String prefixPath, HttpHandlerProxy handlerProxy) {
        servir(prefixPath, null, handlerProxy);
    }

    @Override
    public void enregistrerServiceJSON(String prefixPath, HttpHandlerProxyJson handlerProxy) {
        // The JSON handler's String is encoded as UTF-8 here before servir sends it as bytes.
        servir(prefixPath, "application/json", (method, paths, arguments, body) ->
                handlerProxy.handle(method, paths, arguments, body).getBytes(StandardCharsets.UTF_8));
    }

    private void servir(String prefixPath, String type, HttpHandlerProxy service) {
        // The one-argument lambda is an HttpHandler, so this call goes through the synchronized
        // overload above and replaces any earlier handler on the prefix.
        enregistrerService(prefixPath, echange -> {
            URI uri = echange.getRequestURI();
            List<String> paths = new ArrayList<>();
            // Empty segments from leading, doubled or trailing slashes are dropped, so "/db/a/b"
            // gives [db, a, b] and "/db/" gives [db]. The prefix segment itself is kept.
            for (String segment : uri.getPath().split("/"))
                if (!segment.isEmpty())
                    paths.add(segment);
            Map<String, String> arguments = new HashMap<>();
            if (uri.getRawQuery() != null)
                for (String argument : uri.getRawQuery().split("&")) {
                    // A limit of 2 keeps any further "=" inside the value. A bare key maps to "",
                    // and a repeated key keeps its last value. Decoding happens after splitting,
                    // so an encoded %26 or %3D stays inside its key or value.
                    String[] cle_valeur = argument.split("=", 2);
                    arguments.put(URLDecoder.decode(cle_valeur[0], StandardCharsets.UTF_8),
                            cle_valeur.length > 1 ? URLDecoder.decode(cle_valeur[1], StandardCharsets.UTF_8) : "");
                }
            byte[] reponse = service.handle(echange.getRequestMethod(), paths, arguments, echange.getRequestBody().readAllBytes());
            if (type != null)
                echange.getResponseHeaders().set("Content-Type", type);
            // The status is 200 whatever the service returns. A zero-length reply makes HttpServer
            // use chunked encoding, which ends when the stream closes.
            echange.sendResponseHeaders(200, reponse.length);
            try (OutputStream corps = echange.getResponseBody()) {
                corps.write(reponse);
            }
        });
    }
}
