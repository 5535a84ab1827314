/*
 * Proxy registration interface: a service attaches a handler to a path prefix, either as an
 * HttpHandler, a remote byte-returning handler or a remote String-returning handler.
 */
import com.sun.net.httpserver.HttpHandler;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ProxyI extends Remote {
    @Deprecated
    public void enregistrerService(String prefixPath, HttpHandler handler) throws RemoteException;
    public void enregistrerService(String prefixPath, HttpHandlerProxy handlerProxy) throws RemoteException;
    public void enregistrerServiceJSON(String prefixPath, HttpHandlerProxyJson handlerProxy) throws RemoteException;
}
