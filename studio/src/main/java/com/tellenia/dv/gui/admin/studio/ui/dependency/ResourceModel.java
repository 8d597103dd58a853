/*
 * Turns a flat list of dependencies into a graph of unique resources, keyed by name and type, and
 * links each parent resource to the resources it depends on. The constructor runs process once.
 * findResource reuses an already stored equal Resource, so every link attaches to one shared
 * instance. getFilteredResources then returns, sorted by name, only the resources that take part
 * in at least one link.
 */
package com.tellenia.dv.gui.admin.studio.ui.dependency;

import com.tellenia.dv.gui.admin.backend.dependecy.Dependency;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Helps process the Dependencies so they are easier to display in views.
 */
public class ResourceModel {
    /**
     * Graph node whose equality and hashing use name and type, while its ordering uses the name
     * alone.
     */
    class Resource implements Comparable<Resource> {
        /**
         * Insertion-ordered set of linked children, so a repeated link is stored only once.
         */
        private Set<Resource> dependent = new LinkedHashSet<Resource>();
        private final String name;
        private final Dependency.Type type;

        public Resource(String name, Dependency.Type type) {
            this.name = name;
            this.type = type;
        }

        public void addChild(Resource child) {
            dependent.add(child);
        }

        @Override
        public int compareTo(Resource o) {
            return this.name.compareTo(o.name);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Resource) {
                if (this.type == ((Resource) obj).type
                        && this.name.equals(((Resource) obj).name))
                    return true;
                else
                    return false;
            } else {
                return false;
            }
        }

        public Set<Resource> getChildResources() {
            return dependent;
        }

        public String getName() {
            return name;
        }

        /**
         * @return the type
         */
        public Dependency.Type getType() {
            return this.type;
        }

        @Override
        public int hashCode() {
            // Combines the same two fields that equals compares, so equal resources get equal
            // hashes.
            return this.name.hashCode() + 31
                    * this.type.toString().hashCode();
        }
    }

    /**
     * Unique resources in first-seen order; getResources hands out this live set.
     */
    protected Set<Resource> resources = new LinkedHashSet<Resource>();

    public ResourceModel(List<Dependency> deps) {
        process(deps);
    }

    public Collection<Resource> getFilteredResources() {
        List<Resource> filtered = new ArrayList<Resource>();
        for (Resource resource : resources) {
            // Keeps a resource that has children or is a child of another resource, and drops one
            // whose links were all skipped in process.
            if (!resource.getChildResources().isEmpty() || isDependent(resource)) {
                filtered.add(resource);
            }
        }
        Collections.sort(filtered);
        return filtered;
    }

    public Collection<Resource> getResources() {
        return this.resources;
    }

    /**
     * Scans every resource's child set, so filtering takes quadratic time in the number of
     * resources.
     */
    private boolean isDependent(Resource res) {
        for (Resource resource : resources) {
            if (resource.getChildResources().contains(res)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear search for a stored equal resource. If there is none, it returns the fresh instance,
     * which the caller must then add to the set.
     */
    protected Resource findResource(String name, Dependency.Type type) {
        final Resource resource = new Resource(name, type);
        for (Resource existingRes : resources) {
            if (existingRes.equals(resource)) {
                return existingRes;
            }
        }
        return resource;
    }

    protected Resource getChild(Dependency dep) {
        return findResource(dep.getName(), dep.getType());
    }

    protected Resource getParent(Dependency dep) {
        return findResource(dep.getParentResourceName(), dep.getParentType());
    }

    protected void process(List<Dependency> deps) {
        for (Dependency dep : deps) {
            final Resource parent = getParent(dep);
            final Resource child = getChild(dep);

            resources.add(parent);
            resources.add(child);
            // Skips the link when the parent name is the child name followed by a dot and more,
            // e.g. parent "a.b" with child "a"; parent "ab" with child "a" is still linked.
            if (!parent.getName().startsWith(child.getName() + ".")) { //$NON-NLS-1$
                parent.addChild(child);
            }
        }
    }
}
