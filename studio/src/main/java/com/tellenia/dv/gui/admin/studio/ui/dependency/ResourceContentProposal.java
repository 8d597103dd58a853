/*
 * Wraps a resource as a content-assist proposal. The resource name serves as both the inserted
 * text and the label, and the description names the resource's type.
 */
package com.tellenia.dv.gui.admin.studio.ui.dependency;

import org.eclipse.jface.fieldassist.IContentProposal;

public class ResourceContentProposal implements IContentProposal {
  private ResourceModel.Resource res;

  public ResourceContentProposal(ResourceModel.Resource dep) {
    this.res = dep;
  }

  @Override
  public String getContent() {
    return res.getName();
  }

  @Override
  public int getCursorPosition() {
    // Places the cursor after the inserted name; for example, "sales.orders" gives 12.
    return getContent().length();
  }

  @Override
  public String getDescription() {
    // The type's toString is lower-cased for the description.
    return String.format("Resource '%s' of '%s' type", 
      res.getName(), res.getType().toString().toLowerCase());
  }

  @Override
  public String getLabel() {
    return getContent();
  }
}
