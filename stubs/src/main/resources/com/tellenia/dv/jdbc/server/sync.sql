-- Stand-in for the server: its sync_dv schema, which compares this server with the other server (the setting
-- sync.otherServer) and applies the differences to the other server. Same form as procedures.sql, read after it.
-- Its tables are procedures here, which the server reads in FROM ("SELECT * FROM sync_dv.views_created").
-- "created": this server has it and the other lacks it; "dropped": the other has it and this one lacks it;
-- "changed": both have it and it differs. STANDIN.otherServer(query) gives the other server's rows of a query;
-- STANDIN.SyncJobs and STANDIN.SyncSchedules (Sync.create) show each server's jobs and schedules by name.
-- ===== tables
-- sync_dv.schemas_created() RETURNS (schema)
SELECT v.name "schema" FROM SYSADMIN.VirtualSchemas v LEFT JOIN STANDIN.otherServer('SELECT name FROM SYSADMIN.VirtualSchemas') o
  ON UPPER(o.name) = UPPER(v.name) WHERE o.name IS NULL ORDER BY v.id;

-- sync_dv.schemas_dropped() RETURNS (schema)
SELECT o.name "schema" FROM STANDIN.otherServer('SELECT name FROM SYSADMIN.VirtualSchemas WHERE deletable') o
  LEFT JOIN SYSADMIN.VirtualSchemas v ON UPPER(v.name) = UPPER(o.name) WHERE v.name IS NULL;

-- sync_dv.views_created() RETURNS (schema, name)
SELECT LEFT(d.name, LOCATE('.', d.name) - 1) "schema", SUBSTRING(d.name, LOCATE('.', d.name) + 1) name FROM SYSADMIN.ViewDefinitions d
  LEFT JOIN STANDIN.otherServer('SELECT name FROM SYSADMIN.ViewDefinitions') o ON UPPER(o.name) = UPPER(d.name) WHERE o.name IS NULL ORDER BY d.id;

-- sync_dv.views_dropped() RETURNS (schema, name)
SELECT LEFT(o.name, LOCATE('.', o.name) - 1) "schema", SUBSTRING(o.name, LOCATE('.', o.name) + 1) name
  FROM STANDIN.otherServer('SELECT name FROM SYSADMIN.ViewDefinitions') o
  LEFT JOIN SYSADMIN.ViewDefinitions d ON UPPER(d.name) = UPPER(o.name) WHERE d.name IS NULL;

-- sync_dv.views_changed() RETURNS (schema, name)
SELECT LEFT(d.name, LOCATE('.', d.name) - 1) "schema", SUBSTRING(d.name, LOCATE('.', d.name) + 1) name FROM SYSADMIN.ViewDefinitions d
  JOIN STANDIN.otherServer('SELECT name, definition FROM SYSADMIN.ViewDefinitions') o ON UPPER(o.name) = UPPER(d.name)
  WHERE STANDIN.syncDefinition(d.definition) <> STANDIN.syncDefinition(o.definition) ORDER BY d.id;

-- sync_dv.procedures_created() RETURNS (schema, name)
SELECT LEFT(d.name, LOCATE('.', d.name) - 1) "schema", SUBSTRING(d.name, LOCATE('.', d.name) + 1) name FROM SYSADMIN.ProcDefinitions d
  LEFT JOIN STANDIN.otherServer('SELECT name FROM SYSADMIN.ProcDefinitions') o ON UPPER(o.name) = UPPER(d.name) WHERE o.name IS NULL ORDER BY d.id;

-- sync_dv.procedures_dropped() RETURNS (schema, name)
SELECT LEFT(o.name, LOCATE('.', o.name) - 1) "schema", SUBSTRING(o.name, LOCATE('.', o.name) + 1) name
  FROM STANDIN.otherServer('SELECT name FROM SYSADMIN.ProcDefinitions') o
  LEFT JOIN SYSADMIN.ProcDefinitions d ON UPPER(d.name) = UPPER(o.name) WHERE d.name IS NULL;

-- sync_dv.procedures_changed() RETURNS (schema, name)
SELECT LEFT(d.name, LOCATE('.', d.name) - 1) "schema", SUBSTRING(d.name, LOCATE('.', d.name) + 1) name FROM SYSADMIN.ProcDefinitions d
  JOIN STANDIN.otherServer('SELECT name, definition FROM SYSADMIN.ProcDefinitions') o ON UPPER(o.name) = UPPER(d.name)
  WHERE STANDIN.syncDefinition(d.definition) <> STANDIN.syncDefinition(o.definition) ORDER BY d.id;

-- sync_dv.recopts_enabled() RETURNS (name, type, remote_id, match_descriptor_exists)
-- enabled here, and on the other server disabled or absent (remote_id -1); match_descriptor_exists: the other server has its tables
SELECT r.MatchDescriptor name, r.Type type, COALESCE(o.ID, -1) remote_id, STANDIN.otherServerHas(r.MatchDescriptor) match_descriptor_exists
  FROM SYSADMIN.RecommendedOptimizations r
  LEFT JOIN STANDIN.otherServer('SELECT ID, MatchDescriptor, Enabled FROM SYSADMIN.RecommendedOptimizations') o ON o.MatchDescriptor = r.MatchDescriptor
  WHERE r.Enabled AND (o.ID IS NULL OR NOT o.Enabled) ORDER BY r.ID;

-- sync_dv.recopts_disabled() RETURNS (name, type, remote_id)
SELECT o.MatchDescriptor name, o.Type type, o.ID remote_id
  FROM STANDIN.otherServer('SELECT ID, MatchDescriptor, Type FROM SYSADMIN.RecommendedOptimizations WHERE Enabled') o
  LEFT JOIN SYSADMIN.RecommendedOptimizations r ON r.MatchDescriptor = o.MatchDescriptor AND r.Enabled WHERE r.ID IS NULL;

-- sync_dv.jobs_created() RETURNS (job_type, description, parallel_runs_allowed, retry_counter, retry_delay, incremental, delete_old_data, new_row_check_expression, identity_expression, gather_native_statistics, script, job_name, run_timeout, match_descriptor, id, match_descriptor_exists)
-- match_descriptor_exists: an optimization job's optimization is known to the other server
SELECT j.*, j.job_type <> 'recopt' OR j.match_descriptor IN (SELECT MatchDescriptor FROM STANDIN.otherServer('SELECT MatchDescriptor FROM SYSADMIN.RecommendedOptimizations')) match_descriptor_exists
  FROM STANDIN.SyncJobs j LEFT JOIN STANDIN.otherServer('SELECT job_name FROM STANDIN.SyncJobs') o ON o.job_name = j.job_name
  WHERE o.job_name IS NULL ORDER BY j.id;

-- sync_dv.jobs_dropped() RETURNS (job_type, description, parallel_runs_allowed, retry_counter, retry_delay, incremental, delete_old_data, new_row_check_expression, identity_expression, gather_native_statistics, script, job_name, run_timeout, match_descriptor, id, match_descriptor_exists)
SELECT o.*, TRUE match_descriptor_exists FROM STANDIN.otherServer('SELECT * FROM STANDIN.SyncJobs') o
  LEFT JOIN STANDIN.SyncJobs j ON j.job_name = o.job_name WHERE j.job_name IS NULL;

-- sync_dv.jobs_changed() RETURNS (job_type, description, parallel_runs_allowed, retry_counter, retry_delay, incremental, delete_old_data, new_row_check_expression, identity_expression, gather_native_statistics, script, job_name, run_timeout, match_descriptor, id, script_new, match_descriptor_exists)
-- script is the other server's, script_new this one's
SELECT j.job_type, j.description, j.parallel_runs_allowed, j.retry_counter, j.retry_delay, j.incremental, j.delete_old_data, j.new_row_check_expression,
  j.identity_expression, j.gather_native_statistics, o.script, j.job_name, j.run_timeout, j.match_descriptor, j.id, j.script script_new,
  j.job_type <> 'recopt' OR j.match_descriptor IN (SELECT MatchDescriptor FROM STANDIN.otherServer('SELECT MatchDescriptor FROM SYSADMIN.RecommendedOptimizations')) match_descriptor_exists
  FROM STANDIN.SyncJobs j JOIN STANDIN.otherServer('SELECT * FROM STANDIN.SyncJobs') o ON o.job_name = j.job_name
  WHERE (j.job_type, j.description, j.parallel_runs_allowed, j.retry_counter, j.retry_delay, j.incremental, j.delete_old_data, j.new_row_check_expression,
  j.identity_expression, j.gather_native_statistics, j.script, j.run_timeout, j.match_descriptor) IS DISTINCT FROM (o.job_type, o.description,
  o.parallel_runs_allowed, o.retry_counter, o.retry_delay, o.incremental, o.delete_old_data, o.new_row_check_expression, o.identity_expression,
  o.gather_native_statistics, o.script, o.run_timeout, o.match_descriptor) ORDER BY j.id;

-- sync_dv.schedules_created() RETURNS (type, interval, start_delay, cron_expression, enabled, chain_string, job_name, schedule_name, queue_handler, cron_timezone, id)
SELECT s.* FROM STANDIN.SyncSchedules s LEFT JOIN STANDIN.otherServer('SELECT job_name, schedule_name FROM STANDIN.SyncSchedules') o
  ON o.job_name = s.job_name AND o.schedule_name IS NOT DISTINCT FROM s.schedule_name WHERE o.job_name IS NULL ORDER BY s.id;

-- sync_dv.schedules_dropped() RETURNS (type, interval, start_delay, cron_expression, enabled, chain_string, job_name, schedule_name, queue_handler, cron_timezone, id)
SELECT o.* FROM STANDIN.otherServer('SELECT * FROM STANDIN.SyncSchedules') o LEFT JOIN STANDIN.SyncSchedules s
  ON s.job_name = o.job_name AND s.schedule_name IS NOT DISTINCT FROM o.schedule_name WHERE s.job_name IS NULL;

-- sync_dv.schedules_changed() RETURNS (type, interval, start_delay, cron_expression, enabled, chain_string, job_name, schedule_name, queue_handler, cron_timezone, id)
SELECT s.* FROM STANDIN.SyncSchedules s JOIN STANDIN.otherServer('SELECT * FROM STANDIN.SyncSchedules') o
  ON o.job_name = s.job_name AND o.schedule_name IS NOT DISTINCT FROM s.schedule_name
  WHERE (s.type, s."interval", s.start_delay, s.cron_expression, s.enabled, s.chain_string, s.queue_handler, s.cron_timezone) IS DISTINCT FROM
  (o.type, o."interval", o.start_delay, o.cron_expression, o.enabled, o.chain_string, o.queue_handler, o.cron_timezone) ORDER BY s.id;

-- ===== procedures: each returns the statements that apply the differences (those of the names included, all when none
-- are named) to the other server, and runs them there unless dry_run
-- sync_dv.sync_schemas(dry_run, schemas_to_include) RETURNS (script)
JAVA;

-- sync_dv.sync_objects(schema, dry_run, views_to_include, procedures_to_include) RETURNS (script)
JAVA;

-- sync_dv.sync_recopts(dry_run, recopts_to_include) RETURNS (script)
JAVA;

-- sync_dv.sync_jobs(dry_run, jobs_to_include) RETURNS (script)
JAVA;

-- sync_dv.sync_schedules(dry_run, schedules_to_include) RETURNS (script)
JAVA;
