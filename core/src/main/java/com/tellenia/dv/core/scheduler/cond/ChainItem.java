package com.tellenia.dv.core.scheduler.cond;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One node of the condition chain of a dependent (chained) schedule. The chain string reads, for
 * example, "atomic J&lt;job uuid&gt;=SUCCESS &amp; (&lt;schedule uuid&gt;=FAILURE | &lt;schedule uuid&gt;=UNCONDITIONAL)":
 * a reference is a schedule uuid, or a job uuid after "J", followed by "=" and its condition; "&amp;"
 * binds closer than "|", brackets group, and a leading "atomic" marks the whole chain as atomic.
 */
public abstract class ChainItem {

	private static final String ATOMIC = "atomic";

	/**
	 * Groups: 1 an operator or bracket, 2 the atomic word, 3 "J" or empty, 4 the uuid, 5 the
	 * condition. Surrounding whitespace belongs to each token, and letters in a reference match in
	 * any case.
	 */
	private static final Pattern TOKEN = Pattern.compile("\\s*(?:([()&|])|(?i:(" + ATOMIC + ")\\b)|(?i:(J?)"
			+ "([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})\\s*=\\s*(UNCONDITIONAL|SUCCESS|FAILURE)\\b))\\s*");

	/**
	 * Only the root's flag is printed by toString.
	 */
	private boolean atomic;

	public boolean isAtomic() {
		return atomic;
	}

	public void setAtomic(boolean atomic) {
		this.atomic = atomic;
	}

	/**
	 * The chain text of this node without the atomic mark, which only the whole chain carries.
	 */
	abstract String body();

	@Override
	public String toString() {
		return atomic ? ATOMIC + " " + body() : body();
	}

	/**
	 * Parses a chain string as written by toString. Returns null when the text is empty or is not
	 * a chain this model supports.
	 */
	public static ChainItem parseChainString(String chainString) {
		List<String[]> tokens = new ArrayList<>();
		Matcher m = TOKEN.matcher(chainString);
		// Each token must start exactly at pos and consumes at least one character, so the loop
		// ends; text no token matches, such as "!", gives null.
		for (int pos = 0; pos < chainString.length(); pos = m.end()) {
			if (!m.region(pos, chainString.length()).lookingAt()) {
				return null;
			}
			tokens.add(new String[] { m.group(1), m.group(2), m.group(3), m.group(4), m.group(5) });
		}
		// "atomic" counts only as the first token; anywhere else term() finds no uuid and the
		// parse fails.
		boolean atomic = !tokens.isEmpty() && tokens.get(0)[1] != null;
		Parser parser = new Parser(tokens, atomic ? 1 : 0);
		ChainItem root = parser.or();
		// The position check rejects leftover tokens, such as a stray ")".
		if (root == null || parser.pos != tokens.size()) {
			return null;
		}
		root.setAtomic(atomic);
		return root;
	}

	/**
	 * Recursive descent over the tokens: or := and ('|' and)*, and := term ('&amp;' term)*,
	 * term := '(' or ')' | reference. A null result means the tokens do not form a chain.
	 */
	private static class Parser {
		private final List<String[]> tokens;
		private int pos;

		Parser(List<String[]> tokens, int pos) {
			this.tokens = tokens;
			this.pos = pos;
		}

		private boolean next(String operator) {
			if (pos < tokens.size() && operator.equals(tokens.get(pos)[0])) {
				pos++;
				return true;
			}
			return false;
		}

		ChainItem or() {
			List<ChainItem> children = new ArrayList<>();
			do {
				ChainItem child = and();
				if (child == null) {
					return null;
				}
				children.add(child);
			} while (next("|"));
			// A lone child is returned without a list node, so a single reference parses to a
			// ChainRef.
			return children.size() == 1 ? children.get(0) : list(new ChainOr(), children);
		}

		private ChainItem and() {
			List<ChainItem> children = new ArrayList<>();
			do {
				ChainItem child = term();
				if (child == null) {
					return null;
				}
				children.add(child);
			} while (next("&"));
			return children.size() == 1 ? children.get(0) : list(new ChainAnd(), children);
		}

		private ChainItem term() {
			if (next("(")) {
				ChainItem child = or();
				return child != null && next(")") ? new ChainBrackets(child) : null;
			}
			// A null uuid group means an operator or the atomic word stands where a reference is
			// needed.
			if (pos >= tokens.size() || tokens.get(pos)[3] == null) {
				return null;
			}
			String[] token = tokens.get(pos++);
			ChainRef ref = new ChainRef();
			UUID uuid = UUID.fromString(token[3]);
			// Group 3 always takes part in a reference match, so it is empty, not null, when there
			// is no "J".
			if (token[2].isEmpty()) {
				ref.setScheduleUuid(uuid);
			} else {
				ref.setJobUuid(uuid);
				ref.setJobChainRef(true);
			}
			// Input may use any case, but the condition is stored upper case to match enum
			// constant names.
			ref.condition = token[4].toUpperCase();
			return ref;
		}

		private static ChainItem list(ChainList list, List<ChainItem> children) {
			list.setChildren(children);
			return list;
		}
	}
}
