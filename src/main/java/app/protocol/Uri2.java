/*
 * Transaction with URI parts (scheme, host, path and query), a settable path, a secure flag, and
 * credentials split into domain, user and password.
 */
package app.protocol;

public interface Uri2 extends Transaction {
    String getHost();

    String getPath();

    String getQuery();

    String getScheme();

    void setPath(String path);

    void setSecure(boolean secure);

    void setUserInfo(String domain, String user, String password);
}
