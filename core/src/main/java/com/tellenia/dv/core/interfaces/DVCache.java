/*
 * Lists seven named caches, each holding a fixed string name that getCacheName returns, so callers
 * refer to a cache by constant rather than by a literal string.
 */
package com.tellenia.dv.core.interfaces;

public enum DVCache {
    OPTION_CACHE("dv-option-cache"),
    VDB_ID_CACHE("dv-vdbid-cache"),
    CONNECTION_STATE_CACHE("dv-connection-state-cache"),
    CONNECTION_MODEL_NODE_CACHE("dv-connection-model-node-cache"),
    SCHEDULER_JOB_RUNNING_COUNT("dv-scheduler-job-running-count"),
    QUERIES_RUNNING_COUNT("dv-queries-running-count"),
    LIMITS_CACHE("dv-dqp-core-user-limits-cache")
    ;

    private final String cacheName;

    DVCache(String cacheName) { this.cacheName = cacheName; }

    public String getCacheName() { return cacheName; }
}
