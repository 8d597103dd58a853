/*
 * Carries the settings of one backup job as a read-only value: the outer class exposes getters
 * only, and the nested Builder collects values through chained setters and copies them into a new
 * instance on build. Fields not set on the builder keep Java defaults of zero, false or null,
 * since neither class checks any value.
 */
package com.tellenia.dv.export.job;

/**
 * Fields have no setters here; only Builder.build assigns them, so a job does not change after it
 * is built.
 */
public class BackupJob {
  private long jobid;
  private String description;
  private int parallelRunsAllowed;
  private int retryCounter;
  private int retryDelay;
  private int runTimeout;
  private boolean exportMattables;
  private String jobName;
  private String uuid;
  private String jarFileLocation;
  private String backupFolder;
  private String fileNamePattern;
  private String additionalProperties;

  private String owner;
  private String runAs;

  /**
   * Public no-arg constructor yields a job with every field at its default; build also starts from
   * it before copying values.
   */
  public BackupJob() {
  }

  public long getJobid() {
    return jobid;
  }

  public String getDescription() {
    return description;
  }

  public int getParallelRunsAllowed() {
    return parallelRunsAllowed;
  }

  public int getRetryCounter() {
    return retryCounter;
  }

  public int getRetryDelay() {
    return retryDelay;
  }

  public int getRunTimeout() {
    return runTimeout;
  }

  public boolean isExportMattables() {
    return exportMattables;
  }

  public String getJobName() {
    return jobName;
  }

  public String getUuid() {
    return uuid;
  }

  public String getJarFileLocation() {
    return jarFileLocation;
  }

  public String getBackupFolder() {
    return backupFolder;
  }

  public String getFileNamePattern() {
    return fileNamePattern;
  }

  public String getAdditionalProperties() {
    return additionalProperties;
  }

  public String getOwner() {
    return owner;
  }

  public String getRunAs() {
    return runAs;
  }

  /**
   * Mutable collector for BackupJob values; each setter stores its argument unchanged and returns
   * this so calls can be chained.
   */
  public static class Builder {
    private long jobid;
    private String description;
    private int parallelRunsAllowed;
    private int retryCounter;
    private int retryDelay;
    private int runTimeout;
    private boolean exportMattables;
    private String jobName;
    private String uuid;
    private String jarFileLocation;
    private String backupFolder;
    private String fileNamePattern;
    private String additionalProperties;
    private String owner;
    private String runAs;

    /**
     * Copies the builder's current values into a fresh job on each call, so one builder can
     * produce several jobs and later setter calls leave jobs already built untouched;
     * setRetryCounter(3), build, setRetryCounter(5), build gives two jobs with 3 and 5.
     */
    public BackupJob build() {
      BackupJob backupJob = new BackupJob();
      backupJob.jobid = this.jobid;
      backupJob.description = this.description;
      backupJob.parallelRunsAllowed = this.parallelRunsAllowed;
      backupJob.retryCounter = this.retryCounter;
      backupJob.retryDelay = this.retryDelay;
      backupJob.runTimeout = this.runTimeout;
      backupJob.exportMattables = this.exportMattables;
      backupJob.jobName = this.jobName;
      backupJob.uuid = this.uuid;
      backupJob.jarFileLocation = this.jarFileLocation;
      backupJob.backupFolder = this.backupFolder;
      backupJob.fileNamePattern = this.fileNamePattern;
      backupJob.additionalProperties = this.additionalProperties;
      backupJob.owner = this.owner;
      backupJob.runAs = this.runAs;
      return backupJob;
    }

    /**
     * Accepts any long, zero and negative included, with no uniqueness check.
     */
    public Builder setJobid(long jobid) {
      this.jobid = jobid;
      return this;
    }

    public Builder setDescription(String description) {
      this.description = description;
      return this;
    }

    public Builder setParallelRunsAllowed(int parallelRunsAllowed) {
      this.parallelRunsAllowed = parallelRunsAllowed;
      return this;
    }

    public Builder setRetryCounter(int retryCounter) {
      this.retryCounter = retryCounter;
      return this;
    }

    public Builder setRetryDelay(int retryDelay) {
      this.retryDelay = retryDelay;
      return this;
    }

    /**
     * Stored as given; no range or unit check is applied to the timeout, the retry delay or the
     * counts.
     */
    public Builder setRunTimeout(int runTimeout) {
      this.runTimeout = runTimeout;
      return this;
    }

    /**
     * Stays false when never called, as every boolean field starts false.
     */
    public Builder setExportMattables(boolean exportMattables) {
      this.exportMattables = exportMattables;
      return this;
    }

    public Builder setJobName(String jobName) {
      this.jobName = jobName;
      return this;
    }

    public Builder setUuid(String uuid) {
      this.uuid = uuid;
      return this;
    }

    public Builder setJarFileLocation(String jarFileLocation) {
      this.jarFileLocation = jarFileLocation;
      return this;
    }

    public Builder setBackupFolder(String backupFolder) {
      this.backupFolder = backupFolder;
      return this;
    }

    public Builder setFileNamePattern(String fileNamePattern) {
      this.fileNamePattern = fileNamePattern;
      return this;
    }

    public Builder setAdditionalProperties(String additionalProperties) {
      this.additionalProperties = additionalProperties;
      return this;
    }

    public Builder setOwner(String owner) {
      this.owner = owner;
      return this;
    }

    /**
     * Like the other String setters, null is stored as is and reaches the built job unchanged.
     */
    public Builder setRunAs(String runAs) {
      this.runAs = runAs;
      return this;
    }
  }
}
