/*
 * Starts an embedded FTP server for tests, bound to the loopback with one writable user whose home
 * is the given folder. Callers first pick a port with freePort, then pass it to start, and must
 * stop the returned server.
 */
package app.storage;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/** Apache FtpServer on 127.0.0.1 for the tests: the user "photo" with password "secret", writing in home. */
public final class LoopbackFtp {
    private LoopbackFtp() {
    }

    public static int freePort() throws IOException {
        // Binding port 0 lets the system choose an unused port. Closing the socket frees it for
        // the server, though another process could take it in between.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static FtpServer start(final File home, final int port) throws FtpException {
        final FtpServerFactory serverFactory = new FtpServerFactory();
        final ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        serverFactory.addListener("default", listener.createListener());
        final UserManager users = new PropertiesUserManagerFactory().createUserManager();
        final BaseUser user = new BaseUser();
        user.setName("photo");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        // Without WritePermission the user could only read, and the uploads, deletes and renames
        // under test would be refused.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        users.save(user);
        serverFactory.setUserManager(users);
        final FtpServer server = serverFactory.createServer();
        // start binds the listener, so the server takes connections once this returns.
        server.start();
        return server;
    }
}
