package com.tellenia.dv.gui.admin.studio.ui.viewseditor.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JoinModelParser {
	public class JoinSequnce {
		private List<Join> internalJoins = new ArrayList<Join>();
		public void addJoin(Join join) {
			internalJoins.add(join);
		}
		public List<Join> getJoins() {
			return Collections.unmodifiableList(internalJoins);
		}
	}
	private List<Join> joins;
	private List<Source> sources;
	private boolean hasIgnoredJoins = false;
	private boolean hasCartesianProduct = false;
	//sources that shold be selected from but they are not covered by any joins 
	private Set<Source> simpleSources = new HashSet<Source>();
	//group of different join - joined sources defines dependency graph, no source can appear in more then 1 group
	private List<JoinSequnce> joinSequences = new ArrayList<JoinSequnce>();

	public JoinModelParser(List<Join> joins, List<Source> sources) {
		this.joins = joins;
		this.sources = sources;
		parse();
	}

	public List<JoinSequnce> getJoinSequences() {
		return joinSequences;
	}

	public Set<Source> getSimpleSources() {
		return simpleSources;
	}

	public boolean hasCartesianProduct() {
		return hasCartesianProduct;
	}

	public boolean hasIgnoredJoins() {
		return hasIgnoredJoins;
	}

	private JoinSequnce findJoinSequence(Source source) {
		for (JoinSequnce joinSequence : joinSequences) {
			for (Join joinDefinition : joinSequence.getJoins()) {
				if(joinDefinition.getLeftSource().equals(source) || joinDefinition.getRightSource().equals(source)) {
					return joinSequence;
				}
			}
		}
		//source is not part of any join sequence
		return null;
	}

	/**
	 * Joins are processed in list order, so a join may only extend a sequence whose source was
	 * already reached by an earlier join; order decides which joins get ignored.
	 */
	private void parse() {
		//every source starts as simple; sources covered by a join are removed below
		simpleSources.addAll(sources);
		//cycle on join definition to create graph defined by source listed in join definitions 
		for (Join join : joins) {
			// A right source counts as free only while it is still simple; once a join covers it,
			// every later join onto it is ignored, so each source joins at most once on the right.
			if(simpleSources.contains(join.getRightSource())) {
				//right source is not joined yet
				if(simpleSources.contains(join.getLeftSource())) {
					//first occurrence 
					//start new join sequence
					simpleSources.remove(join.getLeftSource());
					simpleSources.remove(join.getRightSource());
					JoinSequnce joins = new JoinSequnce();
					joins.addJoin(join);
					joinSequences.add(joins);
				} else {
					//find existing join sequence for particular source and add join definition there
					JoinSequnce sequence = findJoinSequence(join.getLeftSource());
					sequence.addJoin(join);
					simpleSources.remove(join.getRightSource());
				}
				// The ignored flag is set on every pass, so a join that was ignored before is
				// cleared again when it now fits.
				join.setIgnored(false);
			} else {
				//ignored join => right source is already covered by a join or is not among the sources
				join.setIgnored(true);
				hasIgnoredJoins = true;
			}
		}
		// Leftover simple sources must be cross-combined with each other or with the joined
		// groups, e.g. one simple source plus one sequence, or two simple sources.
		if(simpleSources.size() > 1 || (simpleSources.size() == 1 && joinSequences.size() > 0)) {
			hasCartesianProduct = true;
		}
	}
}
