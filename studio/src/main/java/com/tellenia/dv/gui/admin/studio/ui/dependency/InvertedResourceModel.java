/*
 * Builds the resource graph with each dependency reversed. The resource that getChild returns
 * becomes the parent, and the resource that getParent returns becomes its child.
 */
package com.tellenia.dv.gui.admin.studio.ui.dependency;

import com.tellenia.dv.gui.admin.backend.dependecy.Dependency;

import java.util.List;

public class InvertedResourceModel extends ResourceModel {

  public InvertedResourceModel(List<Dependency> deps) {
    super(deps);
  }

  @Override
  protected void process(List<Dependency> deps) {
    for (Dependency dep : deps) {
      Resource parent = getChild(dep);
      Resource child = getParent(dep);
      resources.add(parent);
      resources.add(child);
      // No link is added when the child's name begins with the parent's name and a dot. For
      // example, "sales" gets no child link to "sales.orders".
      if (!child.getName().startsWith(parent.getName() + "."))
        parent.addChild(child);
    }
  }

}
