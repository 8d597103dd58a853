/*
 * Groups a titled list of elements under one of the fixed top-level categories. It presents itself
 * through the category's display name rather than its own title.
 */
package com.tellenia.dv.gui.admin.studio.ui.view;

import com.tellenia.dv.gui.admin.backend.utils.DomainBean;
import com.tellenia.dv.gui.admin.backend.utils.Presentable;
import com.tellenia.dv.gui.admin.backend.utils.PresentableUtils;

import java.util.List;

public class TopLevelContainer<T> extends DomainBean implements Presentable {
    private List<T> elements;
    private String title;
    private TopLevelContainerType type;
    public TopLevelContainer(String title, TopLevelContainerType type, List<T> elements) {
        this.title = title;
        this.type = type;
        this.elements = elements;
    }
    public List<T> getElements() {
        return this.elements;
    }
    public String getTitle() {
        return this.title;
    }

    public TopLevelContainerType getType(){
        return this.type;
    }

    /**
     * The text comes from type.getName(), for example "Data sources" for DATASOURCE. Two
     * containers of the same type therefore present identically whatever their titles, and a null
     * type throws here.
     */
    @Override
    public String getPresentation() {
        return PresentableUtils.getAuditLogPresentation(this.type.getName());
    }
}
