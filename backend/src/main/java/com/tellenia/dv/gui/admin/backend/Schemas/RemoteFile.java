/*
 * Models a remote file or directory linked to its parent, with the extension taken from the name
 * and the path built by walking up the parents.
 */
package com.tellenia.dv.gui.admin.backend.Schemas;

public  class RemoteFile {

    private String name;
    private String extension;
    private boolean isDirectory;
    private RemoteFile parent;

    public RemoteFile(String name, boolean isDirectory) {
        this(name, isDirectory, null);
    }
    public RemoteFile(String name, boolean isDirectory, RemoteFile parent) {
        this.parent = parent;
        this.name = name;
        this.isDirectory = isDirectory;
        int delimIndex = name.lastIndexOf(".");
        // Takes the text after the last dot: "a.tar.gz" gives "gz", "README" gives "", and
        // ".bashrc" gives "bashrc".
        extension = delimIndex > -1 ? name.substring(delimIndex + 1) : "";
    }
        
    public String getExtension() {
        return extension;
    }
    public String getName() {
        return name;
    }
    public boolean isDirectory() {
        return isDirectory;
    }        
    
    public String toString() {
        return name;
    }
    public RemoteFile getParent() {
        return this.parent;
    }
    /**
     * Recurses to the root, which gets a "./" prefix: root "data" with child "x.csv" gives
     * "./data/x.csv".
     */
    public String getFullPath() {
        if (parent != null) {
            return parent.getFullPath() + "/" + getName();
        } else {
            return  "./" + getName();
        }
    }
}
