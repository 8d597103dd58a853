/*
 * Mutable holder for one SSH tunnel's settings, filled from a query row by the tunnel exporter and
 * read field by field by the tunnel writer.
 */
package com.tellenia.dv.export.system;

public class SshTunnel {

    public String name;
    public String localHost;
    public int localPort;
    public String remoteHost;
    public int remotePort;
    public String host;
    public String portForwardingType;
    public int sshPort;
    /**
     * Boxed so it can be null; rows read by the exporter hold 0 instead when the column is SQL
     * NULL, and the exporter treats both as no key pair.
     */
    public Long keyPairId;
    public String sshProperties;
    public String password;
    public String passPhrase;
    public String privateKey;

    // proxy
    public String proxy;
    /**
     * Proxy fields are used only when proxy is non-null; with a null proxy the writer leaves out
     * every proxy argument.
     */
    public String proxyHost;
    public int proxyPort;
    public String proxyUser;
    public String proxyPassword;

    public SshTunnel(String name,
                     String localHost,
                     int localPort,
                     String remoteHost,
                     int remotePort,
                     String host,
                     String portForwardingType,
                     int sshPort,
                     Long keyPairId,
                     String sshProperties,
                     String password,
                     String passPhrase,
                     String privateKey,
                     String proxy,
                     String proxyHost,
                     int proxyPort,
                     String proxyUser,
                     String proxyPassword) {
        this.name = name;
        this.localHost = localHost;
        this.localPort = localPort;
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
        this.host = host;
        this.portForwardingType = portForwardingType;
        this.sshPort = sshPort;
        this.keyPairId = keyPairId;
        this.sshProperties = sshProperties;
        this.password = password;
        this.passPhrase = passPhrase;
        this.privateKey = privateKey;
        this.proxy = proxy;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
    }

    /**
     * Leaves strings and keyPairId null and ports 0; fields are then set directly.
     */
    public SshTunnel() {
    }
}
