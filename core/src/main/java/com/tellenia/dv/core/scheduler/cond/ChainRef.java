package com.tellenia.dv.core.scheduler.cond;

import java.util.UUID;

/**
 * A reference to a schedule, or to a job when isJobChainRef, with the run outcome it waits for
 * (UNCONDITIONAL, SUCCESS or FAILURE).
 */
public class ChainRef extends ChainItem {

	private UUID jobUuid;
	private UUID scheduleUuid;
	private boolean jobChainRef;
	/**
	 * The condition's constant name.
	 */
	String condition;

	public UUID getJobUuid() {
		return jobUuid;
	}

	public void setJobUuid(UUID jobUuid) {
		this.jobUuid = jobUuid;
	}

	public UUID getScheduleUuid() {
		return scheduleUuid;
	}

	public void setScheduleUuid(UUID scheduleUuid) {
		this.scheduleUuid = scheduleUuid;
	}

	public boolean isJobChainRef() {
		return jobChainRef;
	}

	public void setJobChainRef(boolean jobChainRef) {
		this.jobChainRef = jobChainRef;
	}

	/**
	 * The condition enum belongs to the caller's layer (the back end's schedule description), so
	 * the condition is kept by constant name.
	 */
	public void setCondition(Enum<?> condition) {
		// A null condition clears the stored name.
		this.condition = condition == null ? null : condition.name();
	}

	/**
	 * Returns the constant of the caller's condition enum with the stored name. The caller passes
	 * no arguments: the empty array the compiler creates for them has the enum type that the call
	 * site expects, which names the enum to look the constant up in.
	 */
	@SafeVarargs
	@SuppressWarnings("unchecked")
	public final <C extends Enum<C>> C getCondition(C... conditionType) {
		if (condition == null) {
			return null;
		}
		// Enum.valueOf throws IllegalArgumentException if the stored name is not a constant of
		// that enum.
		return Enum.valueOf((Class<C>) conditionType.getClass().getComponentType(), condition);
	}

	@Override
	String body() {
		// Only the uuid matching the reference kind is printed; a null uuid prints as "null",
		// which parseChainString rejects.
		return (jobChainRef ? "J" + jobUuid : String.valueOf(scheduleUuid)) + "=" + condition;
	}
}
