/*
 * Runs the RemoteKindCase tests over SMB. startServer writes a Samba configuration that keeps
 * every directory smbd uses inside a temporary folder, stores the current user's password in that
 * private database with smbpasswd, and launches smbd. It then waits until smbd's port accepts
 * connections and registers the share as a network drive. stopServer ends smbd by closing its
 * standard input and falls back to killing it. Both tools write their output to log files, which
 * the failure messages include.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import app.scan.NetworkDrivesStore;

/**
 * SMB against Debian's Samba (smbd) on 127.0.0.1 at a free port, run with a private
 * configuration, state and password database in a temporary folder; its share "photos" is the
 * source. smbd serves as the user running the tests, which must be root.
 */
public class SmbKindTest extends RemoteKindCase {
    /**
     * The same password goes to smbpasswd and to the registered drive.
     */
    private static final String PASSWORD = "secret";

    /**
     * Null until startServer launches smbd; stopServer checks for that.
     */
    private Process smbd;

    @Override
    protected File startServer(final File home) throws Exception {
        final File top = new File(home, "photos");
        assertTrue(top.mkdir());
        final File dir = tmp.newFolder("samba");
        // Each directory the configuration names is created up front under the temporary folder.
        for (String name : new String[]{"lock", "state", "cache", "private", "pid", "ncalrpc"}) {
            assertTrue(new File(dir, name).mkdir());
        }
        // The port is released before smbd binds it.
        final int port = LoopbackFtp.freePort();
        final String d = dir.getPath();
        final File conf = new File(dir, "smb.conf");
        // The trailing empty string makes the joined text end with a newline after read only = no.
        Files.write(conf.toPath(), String.join("\n",
                "[global]",
                "server role = standalone server",
                "smb ports = " + port,
                "interfaces = 127.0.0.1",
                "bind interfaces only = yes",
                "disable netbios = yes",
                "lock directory = " + d + "/lock",
                "state directory = " + d + "/state",
                "cache directory = " + d + "/cache",
                "private dir = " + d + "/private",
                "pid directory = " + d + "/pid",
                "ncalrpc dir = " + d + "/ncalrpc",
                "passdb backend = tdbsam:" + d + "/private/passdb.tdb",
                "log file = " + d + "/log.%m",
                "load printers = no",
                "printcap name = /dev/null",
                "disable spoolss = yes",
                "[photos]",
                "path = " + top.getPath(),
                "read only = no",
                "").getBytes(StandardCharsets.UTF_8));
        // smbd serves as this user, and the drive logs in as the same user.
        final String user = System.getProperty("user.name");
        // the user's SMB password, in the private password database
        final Process add = new ProcessBuilder("/usr/bin/smbpasswd", "-c", conf.getPath(), "-a", "-s", user)
                .redirectErrorStream(true).redirectOutput(new File(dir, "smbpasswd.log")).start();
        try (OutputStream in = add.getOutputStream()) {
            // With -s, smbpasswd reads the new password and its confirmation from standard input,
            // one per line. Closing the stream ends that input.
            in.write((PASSWORD + "\n" + PASSWORD + "\n").getBytes(StandardCharsets.UTF_8));
        }
        assertTrue("smbpasswd did not end", add.waitFor(30, TimeUnit.SECONDS));
        // The log is the assertion message, so a failure shows smbpasswd's output.
        assertEquals(log(dir, "smbpasswd.log"), 0, add.exitValue());
        // In the foreground smbd makes its own process group, which it ends when its input
        // closes: when stopServer closes it, or when this JVM ends.
        smbd = new ProcessBuilder("/usr/sbin/smbd", "--foreground", "--debug-stdout", "-s", conf.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "smbd.log")).start();
        awaitPort(port, dir);
        // The drive path is host:port/share/, with a null first argument.
        NetworkDrivesStore.addDrive(context, null, "127.0.0.1:" + port + "/photos/", user, PASSWORD);
        return top;
    }

    /** Waits up to 30 s for smbd to take connections. */
    private void awaitPort(final int port, final File dir) throws Exception {
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (System.nanoTime() < end) {
            try (Socket socket = new Socket()) {
                // Each attempt waits at most 1 s for the connection; a successful connect means
                // smbd is listening.
                socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
                return;
            } catch (IOException e) {
                // If smbd has already exited, it stops retrying and reports the log at once rather
                // than waiting out the 30 s.
                if (!smbd.isAlive()) {
                    break;
                }
                Thread.sleep(200);
            }
        }
        fail("smbd does not listen on " + port + ":\n" + log(dir, "smbd.log"));
    }

    private static String log(final File dir, final String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    @Override
    protected void stopServer() throws InterruptedException {
        if (smbd != null) {
            try {
                // Closing stdin makes the foreground smbd shut down; destroy is only the fallback
                // if closing fails.
                smbd.getOutputStream().close();
            } catch (IOException e) {
                smbd.destroy();
            }
            // It allows 10 s for a clean exit, then kills forcibly and waits up to 10 s more.
            if (!smbd.waitFor(10, TimeUnit.SECONDS)) {
                smbd.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
            }
        }
    }

    @Override
    protected int scanMode() {
        return 7;
    }
}
