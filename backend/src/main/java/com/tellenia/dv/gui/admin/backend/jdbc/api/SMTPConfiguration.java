/*
 * Mutable bean holding the SMTP settings read from the server: host, port, the two
 * transport-security flags, the login name and the sender address. Each property is a plain field
 * with a getter and a setter, and nothing is checked or derived.
 */
package com.tellenia.dv.gui.admin.backend.jdbc.api;

/**
 * The server's SMTP settings as read back; the password is never read back.
 */
public class SMTPConfiguration {

    private String hostname;
    /**
     * Zero until set, since an unset int field defaults to 0.
     */
    private int port;
    private boolean ssl;
    private boolean starttls;
    private String username;
    private String from;

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public boolean isStarttls() {
        return starttls;
    }

    public void setStarttls(boolean starttls) {
        this.starttls = starttls;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }
}
