/*
 * Tests that dependency records become resources and that DependencyTreeModel nests those
 * resources into a tree, both as given and inverted. Each Dependency in GRAPH reads as its first
 * resource depending on its second, and describe renders a tree as nested bracket lists so that
 * one string compares a whole structure.
 */
package com.tellenia.dv.gui.admin.studio.ui.dependency;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tellenia.dv.gui.admin.backend.dependecy.Dependency;
import com.tellenia.dv.gui.admin.backend.dependecy.Dependency.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The dependency part's tree: server dependencies become resources, and the resources that depend
 * on nothing become the roots.
 */
class DependencyTreeModelTest {

	private static final List<Dependency> GRAPH = Arrays.asList(
			new Dependency("v1", Type.VIEW, "t1", Type.TABLE),
			new Dependency("v2", Type.VIEW, "v1", Type.VIEW),
			new Dependency("p", Type.PROC, "t1", Type.TABLE),
			// a member of its own container is not nested under it
			new Dependency("s", Type.SCHEMA, "s.x", Type.TABLE));

	/** Each element as "name[children]". */
	private static String describe(Collection<TreeElement> elements) {
		// The recursion appends a child list only when there are children, so a leaf prints as its
		// bare name.
		return elements.stream().map(e -> e.getDisplayName()
				+ (e.getChildren().isEmpty() ? "" : describe(e.getChildren()))).collect(Collectors.joining(",", "[", "]"));
	}

	@Test
	void rootsAreTheResourcesNothingDependsOn() {
		Collection<TreeElement> roots = new DependencyTreeModel(new ResourceModel(GRAPH).getResources()).getRoots();

		// t1 depends on nothing, so it is the only root, with v1 and p under it and v2 under v1;
		// the schema record adds nothing to the tree.
		assertEquals("[t1[v1[v2],p]]", describe(roots));
		TreeElement v2 = roots.iterator().next().getChildren().get(0).getChildren().get(0);
		// Children keep a link to their parent, checked here on the deepest node.
		assertEquals("v1", v2.getParent().getDisplayName());
	}

	@Test
	void filteredResourcesLeaveOutUnlinkedOnes() {
		List<String> names = new ArrayList<String>();
		new ResourceModel(GRAPH).getFilteredResources().forEach(r -> names.add(r.getName()));

		// Only resources linked by the view, table and procedure records are kept, here in name
		// order; s and s.x are left out.
		assertEquals(Arrays.asList("p", "t1", "v1", "v2"), names);
	}

	@Test
	void invertedModelShowsWhatAResourceDependsOn() {
		Collection<TreeElement> roots = new DependencyTreeModel(new InvertedResourceModel(GRAPH).getResources()).getRoots();

		// Inverted, the roots are p and v2, on which nothing depends, and t1 appears twice, once
		// under p and once under v1.
		assertEquals("[p[t1],v2[v1[t1]]]", describe(roots));
	}
}
