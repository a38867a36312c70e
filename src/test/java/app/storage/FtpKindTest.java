package app.storage;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import ftp.FtpServerStore;

/** FTP against an Apache FtpServer on the loopback; the server's folder /photos is the source. */
public class FtpKindTest extends RemoteKindCase {

    private FtpServer server;

    @Override
    protected File startServer(final File home) throws Exception {
        final File top = new File(home, "photos");
        assertTrue(top.mkdir());
        final int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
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
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        users.save(user);
        serverFactory.setUserManager(users);
        server = serverFactory.createServer();
        server.start();
        FtpServerStore.addServer(context, "127.0.0.1:" + port, "/photos", "photo", "secret", false);
        return top;
    }

    @Override
    protected void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Override
    protected int scanMode() {
        return 11;
    }
}
