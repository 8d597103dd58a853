/*
 * Holds one row of the recommended-optimizations query as an immutable value with public final
 * fields, built by the optimization exporter and passed to its writer.
 */
package com.tellenia.dv.export.job;

import java.sql.Timestamp;

public class FullOptimizationDefinition {
  /**
   * Boxed Long, but filled from ResultSet.getLong, which yields zero rather than null for SQL
   * NULL.
   */
  public final Long optId;
  public final String uuid;
  public final String matchDescriptor;
  public final String matTablePrefix;
  public final String optType;
  public final boolean enabled;
  public final int frequency;
  /**
   * Timestamp fields come from getTimestamp and are null when the column is NULL.
   */
  public final Timestamp lastUsed;
  public final Timestamp lastMaterialized;
  public final String dwhState;
  public final String dwhStateComment;
  public final String lastReplState;
  public final String lastReplStateComment;
  public final String sourceState;
  public final String sourceStateComment;
  public final String allowIndexCreationByType;
  public final String allowIndexCreationByStatus;

  /**
   * Copies every argument as given with no checks; because many String parameters sit next to each
   * other, a swapped argument still compiles, so callers must keep this exact order.
   */
  public FullOptimizationDefinition(Long optId, String uuid, String matchDescriptor, String matTablePrefix,
		String optType, boolean enabled, int frequency, Timestamp lastUsed, Timestamp lastMaterialized, String dwhState,
		String dwhStateComment, String lastReplState, String lastReplStateComment, String sourceState,
		String sourceStateComment, String allowIndexCreationByType, String allowIndexCreationByStatus) {
	super();
	this.optId = optId;
	this.uuid = uuid;
	this.matchDescriptor = matchDescriptor;
	this.matTablePrefix = matTablePrefix;
	this.optType = optType;
	this.enabled = enabled;
	this.frequency = frequency;
	this.lastUsed = lastUsed;
	this.lastMaterialized = lastMaterialized;
	this.dwhState = dwhState;
	this.dwhStateComment = dwhStateComment;
	this.lastReplState = lastReplState;
	this.lastReplStateComment = lastReplStateComment;
	this.sourceState = sourceState;
	this.sourceStateComment = sourceStateComment;
	this.allowIndexCreationByType = allowIndexCreationByType;
	this.allowIndexCreationByStatus = allowIndexCreationByStatus;
  }
}
