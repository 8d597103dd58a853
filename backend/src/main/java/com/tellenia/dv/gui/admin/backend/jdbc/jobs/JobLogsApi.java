/*
 * Reads every job run recorded in SYSLOG.JobLogs, earliest end time first, through the query
 * helper inherited from SysAdminApi, and turns each row into a JobRun with JobRunRowMapper.
 */
package com.tellenia.dv.gui.admin.backend.jdbc.jobs;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.Queries.JobRun;
import com.tellenia.dv.gui.admin.backend.jdbc.api.SysAdminApi;

import java.util.List;

import javax.sql.DataSource;

public class JobLogsApi extends SysAdminApi {

	public JobLogsApi(DataSource ds) {
		super(ds);
	}

	public List<JobRun> getJobLogs() throws BackEndException {

		return query("SELECT * FROM SYSLOG.JobLogs ORDER BY endTime").query(new JobRunRowMapper());
	}

}
