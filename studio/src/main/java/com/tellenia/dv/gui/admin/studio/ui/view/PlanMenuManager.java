/*
 * Adds a "Find optimizations" item, above the inherited save-as-PNG items, for a selected plan
 * node.
 */
package com.tellenia.dv.gui.admin.studio.ui.view;

import com.tellenia.dv.gui.admin.studio.ui.view.plan.PlanNode;

import java.util.HashMap;
import java.util.Map;

public class PlanMenuManager extends GraphMenuManager {
    @Override
    public void onShowMenu(Object selection) {
        if (selection instanceof PlanNode) {
            createQueryPlanMenu((PlanNode)selection);
        }

        super.onShowMenu(selection);
    }

    @Override
    String getMenuLabel() {
        return "Save Query Plan as PNG";
    }

    @Override
    String getFileName() {
        return "query-plan.png";
    }

    private void createQueryPlanMenu(PlanNode plan) {
        Map<String, Object> optParams = new HashMap<String, Object>();
        // The filter lists the node's optimization ids, and the command id is null when the node
        // is not optimized.
        optParams.put("com.tellenia.dv.gui.admin.studio.commandparameter.filterOptimizations", OptimizationsView.createOptiIdQuery(plan.getOptimizationIds()));
        createHandledMenuItem("Find optimizations", plan.isOptimized() ? "com.tellenia.dv.gui.admin.studio.showOptimizaitons" : null, optParams, "optimizations");
    }
}
