/*
 * Registers an echo handler with a remote proxy under /db. main finds the proxy in an RMI
 * registry, exports an instance and registers it through the byte-returning overload; handle then
 * sends back the received method, path segments, arguments and body as text.
 */
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.Map;

public class TestProxy implements HttpHandlerProxy {
    public static void main(String[] args) throws RemoteException, NotBoundException {
        String master_hostname = "proxy-test.example";
        int master_port = 34545;
        if (args.length > 0) {
            master_hostname = args[0];
            if (args.length > 1)
                master_port = Integer.parseInt(args[1]);
        }
        Registry registry = LocateRegistry.getRegistry(master_hostname, master_port);
        ProxyI proxy = (ProxyI) registry.lookup("proxy");
        // Port 0 lets RMI choose the port; the stub is what the proxy calls.
        HttpHandlerProxy remoteObject = (HttpHandlerProxy) UnicastRemoteObject.exportObject(new TestProxy(), 0);
        proxy.enregistrerService("/db", remoteObject);
    }

    @Override
    public byte[] handle(String method, List<String> paths, Map<String, String> arguments, byte[] body) throws RemoteException {
        // The list, the map and the body are rendered with toString and the platform default
        // charset.
        return ("methode : "+method+"\npaths : "+paths+"\narguments : "+arguments+"\nbody : "+ new String(body)).getBytes();
    }
}
