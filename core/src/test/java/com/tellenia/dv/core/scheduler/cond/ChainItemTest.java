/*
 * Checks parseChainString and toString against each other: the parsed tree shape, job and schedule
 * references, the atomic mark, & binding closer than |, and null for rejected text.
 */
package com.tellenia.dv.core.scheduler.cond;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ChainItemTest {

	/**
	 * getCondition looks up the constant by name in the enum that the call site names, so this
	 * local enum with the same constant names is enough.
	 */
	enum Condition { UNCONDITIONAL, SUCCESS, FAILURE }

	private static final String JOB = "123e4567-e89b-12d3-a456-426614174000";
	private static final String S1 = "123e4567-e89b-12d3-a456-426614174001";
	private static final String S2 = "123e4567-e89b-12d3-a456-426614174002";

	@Test
	void parsesAndPrintsAtomicChainWithBrackets() {
		String chain = "atomic J" + JOB + "=SUCCESS & (" + S1 + "=FAILURE | " + S2 + "=UNCONDITIONAL)";
		ChainItem root = ChainItem.parseChainString(chain);

		assertTrue(root.isAtomic());
		List<ChainItem> and = ((ChainAnd) root).getChildren();
		ChainRef job = (ChainRef) and.get(0);
		assertTrue(job.isJobChainRef());
		assertEquals(UUID.fromString(JOB), job.getJobUuid());
		// The explicit type argument makes the compiler create an empty Condition array, and
		// getCondition reads the enum class from it.
		assertEquals(Condition.SUCCESS, job.<Condition>getCondition());
		List<ChainItem> or = ((ChainOr) ((ChainBrackets) and.get(1)).getChild()).getChildren();
		ChainRef schedule = (ChainRef) or.get(0);
		assertFalse(schedule.isJobChainRef());
		assertEquals(UUID.fromString(S1), schedule.getScheduleUuid());
		// Printing gives back the exact input, because operators are joined with single spaces and
		// brackets add none.
		assertEquals(chain, root.toString());
	}

	@Test
	void andBindsCloserThanOr() {
		ChainItem root = ChainItem.parseChainString(S1 + "=SUCCESS & " + S2 + "=SUCCESS | J" + JOB + "=FAILURE");

		List<ChainItem> or = ((ChainOr) root).getChildren();
		// S1 & S2 form one and-node as the first child of the or, so & binds closer than |.
		assertEquals(2, ((ChainAnd) or.get(0)).getChildren().size());
		assertInstanceOf(ChainRef.class, or.get(1));
		assertFalse(root.isAtomic());
	}

	@Test
	void printsBuiltChainAndReadsItBack() {
		ChainRef ref = new ChainRef();
		ref.setJobUuid(UUID.fromString(JOB));
		ref.setJobChainRef(true);
		ref.setCondition(Condition.UNCONDITIONAL);
		ChainAnd chain = new ChainAnd();
		chain.setChildren(List.of(ref));
		chain.setAtomic(true);

		assertEquals("atomic J" + JOB + "=UNCONDITIONAL", chain.toString());
		// An and with one child prints as that child alone, so reading it back yields a bare
		// ChainRef that carries the atomic mark.
		ChainRef read = (ChainRef) ChainItem.parseChainString(chain.toString());
		assertTrue(read.isAtomic());
		assertEquals(Condition.UNCONDITIONAL, read.<Condition>getCondition());
	}

	@Test
	void unsupportedTextGivesNull() {
		assertNull(ChainItem.parseChainString(""));
		// J12 is not a full uuid, so no token matches and parsing gives null.
		assertNull(ChainItem.parseChainString("J12=SUCCESS"));
		assertNull(ChainItem.parseChainString("(" + S1 + "=SUCCESS"));
		assertNull(ChainItem.parseChainString(S1 + "=SUCCESS &"));
		assertNull(ChainItem.parseChainString("!" + S1 + "=SUCCESS"));
	}
}
