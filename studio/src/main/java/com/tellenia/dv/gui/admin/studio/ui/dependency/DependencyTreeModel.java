/*
 * Turns a flat collection of resources into trees of TreeElement. A resource becomes a sorted root
 * when it has children and is no other resource's child. Each root's children are then expanded
 * recursively into linked elements.
 */
package com.tellenia.dv.gui.admin.studio.ui.dependency;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class DependencyTreeModel {

  private Collection<ResourceModel.Resource> cache;

  public DependencyTreeModel(Collection<ResourceModel.Resource> resources) {
    this.cache = resources;
  }

  public Collection<TreeElement> getRoots() {
    List<ResourceModel.Resource> roots = new ArrayList<ResourceModel.Resource>();
    for (ResourceModel.Resource resource : cache) {
      // Resources with no children never become roots; they appear only under a parent.
      // isDependent scans the whole cache for each resource.
      if (!resource.getChildResources().isEmpty() && !isDependent(resource)) {
        roots.add(resource);
      }
    }
    Collections.sort(roots);
    // Roots are created with a null parent.
    return collectChildElements(null, roots);
  }

  private Collection<TreeElement> collectChildElements(TreeElement parent, 
                                                       Collection<ResourceModel.Resource> children) {
    List<TreeElement> elements = new ArrayList<TreeElement>();
    for (ResourceModel.Resource resource : children) {
      TreeElement element = new TreeElement(resource, parent);
      elements.add(element);
      if(parent != null) {
        // The child is linked here so that the parent links and the child lists agree.
        parent.addChild(element);
      }
      // A resource reachable from several parents gets a separate element under each one. The
      // input must be acyclic, or this recursion never ends.
      collectChildElements(element, resource.getChildResources());
    }
    return elements;
  }

  private boolean isDependent(ResourceModel.Resource res) {
    for (ResourceModel.Resource resource : cache) {
      if (resource.getChildResources().contains(res))
        return true;
    }
    return false;
  }
}
