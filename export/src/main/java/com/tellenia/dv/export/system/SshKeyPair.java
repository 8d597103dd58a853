package com.tellenia.dv.export.system;

/**
 * One SSH key pair row; the private key is held encrypted as the server returns it.
 */
public class SshKeyPair {

    /**
     * All fields are final and set only in the constructor.
     */
    private final long id;
    private final String name;
    private final String privateKey;
    private final String publicKey;

    /**
     * No argument is checked; null values are stored as given.
     */
    public SshKeyPair(long id, String name, String privateKey, String publicKey) {
        this.id = id;
        this.name = name;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public String getPublicKey() {
        return publicKey;
    }
}
