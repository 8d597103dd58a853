/*
 * Tree node that wraps a ResourceModel.Resource, with a link up to its parent and an ordered list
 * of child nodes; its name and type are read from the resource.
 */
package com.tellenia.dv.gui.admin.studio.ui.dependency;

import com.tellenia.dv.gui.admin.backend.dependecy.Dependency;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TreeElement {
    /**
     * Grows through addChild and addChildren in call order; getChildren returns this live list.
     */
    private List<TreeElement> children = new ArrayList<TreeElement>();
    private TreeElement parent;
    private ResourceModel.Resource resource;

    public TreeElement(ResourceModel.Resource resource, TreeElement parent) {
        this.resource = resource;
        // The parent is fixed at construction and may be null for a root; adding a child does not
        // set that child's parent link.
        this.parent = parent;
    }

    /**
     * @return the resource
     */
    public ResourceModel.Resource getResource() {
        return this.resource;
    }

    /**
     * @return the children
     */
    public List<TreeElement> getChildren() {
        return children;
    }

    public String getDisplayName() {
        return resource.getName();
    }

    public TreeElement getParent() {
        return this.parent;
    }

    public Dependency.Type getType() {
        return resource.getType();
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    protected void addChild(TreeElement child) {
        children.add(child);
    }

    protected void addChildren(Collection<TreeElement> children) {
        this.children.addAll(children);
    }
}
