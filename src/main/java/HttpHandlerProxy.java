/*
 * Remote handler contract: the proxy passes method, path segments, arguments and body, and
 * receives raw response bytes.
 */
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

public interface HttpHandlerProxy extends Remote {
    public byte[] handle(String method, List<String> paths, Map<String, String> arguments, byte[] body) throws RemoteException;
}
