/*
 * Static helpers for job handlers. They turn a selection into a job list, recognise the default
 * backup job, convert backup and copy-over parameters to and from one description string, quote
 * additional properties for SQL and open the add-schedule wizard. backupJobParamsToString writes
 * the form "description: key='value', key='value'", which parseBackupJobDescription reads back
 * through readParamFromDescription.
 */
package com.tellenia.dv.gui.admin.studio.handlers.jobs;

import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Jobs.Job;
import com.tellenia.dv.gui.admin.backend.jdbc.api.ServerVersion;
import com.tellenia.dv.gui.admin.backend.utils.JDBCUtils;
import com.tellenia.dv.gui.admin.studio.IAppConstants;
import com.tellenia.dv.gui.admin.studio.ui.ExceptionExecutable;
import com.tellenia.dv.gui.admin.studio.ui.UiTools;
import com.tellenia.dv.gui.admin.studio.ui.wizards.HelpAwareWizardDialog;
import com.tellenia.dv.gui.admin.studio.ui.wizards.schedule.AddScheduleWizard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizard;

public class JobUtil {

	/**
	 * Together with type "backup", this id marks the default backup job.
	 */
	private static final long DEFAULT_BACKUP_JOB_ID = 8L;
	/**
	 * Topic name string; nothing in this class sends or reads it.
	 */
	public static final String EVENTTOPIC_JOBUI_REFRESH = "EVENTTOPIC_JOBUI_REFRESH";

	/**
	 * Accepts a single Job or a List, keeping only the list's Job elements in their order;
	 * anything else, null included, gives an empty immutable list.
	 */
	public static List<Job> fromSelection(Object selection) {
		if (selection instanceof Job) {
			return Collections.singletonList((Job)selection);
		}
		if (selection instanceof List<?>) {
			List<?> selectionList = (List<?>)selection;
			List<Job> res = new ArrayList<Job>(selectionList.size());
			for (Object obj : selectionList) {
				if (obj instanceof Job) {
					res.add((Job)obj);
				}
			}
			return res;
		}
		return Collections.emptyList();
	}

	public static boolean isDefaultBackupJob(Job job) {
		if ("backup".equals(job.getType())) {
			if(job.getId() == DEFAULT_BACKUP_JOB_ID) {
				return true;
			}
		}
		return false;
	}

	public static String backupJobParamsToString(Map<String, String> params) {
		String description = params.get("description");
		// The caller's map loses its description entry as a side effect of this call.
		params.remove("description");		
		// With no other entries the bare description is returned, or "Backup job" when none was
		// given.
		if(params.size() == 0) {
			return description == null ? "Backup job" : description;
		}
		StringBuilder sb = new StringBuilder();
		sb.append(description).append(":");
		for(Map.Entry<String, String> entry: params.entrySet()) {
			// Entries with an empty value are skipped; each kept entry adds " key='value',".
			if(!entry.getValue().isEmpty()) {
				sb.append(" ").append(entry.getKey()).append("='").append(entry.getValue()).append("',");
			}
		}		
		String descriptionWithParams = sb.toString();		
		// Drops the last character. Example: description "Nightly" with backupFolder="/b" gives
		// "Nightly: backupFolder='/b'". If every value was empty, the dropped character is the
		// colon.
		return descriptionWithParams.substring(0, descriptionWithParams.length() - 1);		
	}
	
	public static Map<String, String> parseBackupJobDescription(String descriptionWithParams) {
		if(descriptionWithParams == null) {
			return new HashMap<>();
		}
		Map<String, String> params = new HashMap<>();
		// The description is the text before the first colon; any of the five keys without a
		// key='...' match maps to null.
		params.put("description", descriptionWithParams.split(":")[0]);		
		params.put("jarFileLocation", readParamFromDescription(descriptionWithParams, "jarFileLocation"));
		params.put("exportMattables", readParamFromDescription(descriptionWithParams, "exportMattables"));
		params.put("backupFolder", readParamFromDescription(descriptionWithParams, "backupFolder"));
		params.put("fileNamePattern", readParamFromDescription(descriptionWithParams, "fileNamePattern"));
		params.put("additionalProperties", readParamFromDescription(descriptionWithParams, "additionalProperties"));
		return params;
	}	
	
	public static String readParamFromDescription(String descriptionWithParams, String paramName) {
		// The lazy group takes the shortest non-empty text up to the next quote, so "x:
		// backupFolder='/b', y='z'" yields "/b"; with no match the result is null.
		String paramRegExp = String.format("%s='(.+?)'", paramName);    
		Pattern pattern = Pattern.compile(paramRegExp);
		Matcher matcher = pattern.matcher(descriptionWithParams); 
		if (matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}
	
	public static String formatAdditionalProperties(String additionalProperties) {
		// A null input is handed straight to JDBCUtils.toSqlString.
		if(additionalProperties == null) return JDBCUtils.toSqlString(additionalProperties);
		StringBuilder formattedAdditionalProperties = new StringBuilder();
		formattedAdditionalProperties.append("(");
		// The first and last characters are dropped as enclosing brackets; the rest is split on
		// commas and each trimmed piece is quoted with toSqlString. Example: "(a, b)" gives pieces
		// "a" and "b", joined back as "(", quoted a, ",", quoted b, ")".
		String [] splittedAdditionalProperties = additionalProperties.substring(1, additionalProperties.length() - 1).split(",");
		for(int i = 0; i < splittedAdditionalProperties.length; i++) {
			String trimmedProperty = splittedAdditionalProperties[i].trim();
			formattedAdditionalProperties.append(JDBCUtils.toSqlString(trimmedProperty));
			// Commas go between pieces; with exactly one piece a comma also follows it, so "(a)"
			// becomes "(", quoted a, ",)".
			if(splittedAdditionalProperties.length == 1 || i < splittedAdditionalProperties.length - 1) {
				formattedAdditionalProperties.append(",");
			}
		}
		formattedAdditionalProperties.append(")");
		
		return formattedAdditionalProperties.toString();
	}
	
	public static Map<String, String> parseCopyOverJobDescription(String descriptionWithParams) {
		if(descriptionWithParams == null) {
			return new HashMap<>();
		}
		Map<String, String> params = new HashMap<>();
		// Splits on commas, then appends following pieces that hold no "=" to the current one, so
		// a comma inside a value survives. Example: "src=a,b,dst=c" gives src="a,b" and dst="c".
		String [] nameToParams = descriptionWithParams.split(",");
		for(int i = 0; i < nameToParams.length; i++) {
			String nameToParam = nameToParams[i];
			
			while(i < nameToParams.length - 1 && !nameToParams[i + 1].contains("=")) {
				nameToParam += ("," + nameToParams[i + 1]);
				i++;
			}
			
			// The name is the text before the first "=" and the value the text between the first
			// and second "=".
			String paramName = nameToParam.split("=")[0];
			String param = nameToParam.split("=")[1];
			params.put(paramName, param);
		}		
		return params;
	}	
	
	public static void showAddScheduleDialog(Job job, IBackEnd backEnd, IEclipseContext context) {
		UiTools.safeExecute(new ExceptionExecutable() {
			@Override
			public void run() throws Exception {
				// The wizard is stored in the context under IWizard before the dialog is created
				// from that context.
				AddScheduleWizard scheduleWizard = new AddScheduleWizard(backEnd, Arrays.asList(job));
				context.set(IWizard.class, scheduleWizard);
				HelpAwareWizardDialog dialog = ContextInjectionFactory.make(HelpAwareWizardDialog.class, context);
				dialog.setPageSize(IAppConstants.Sizes.getGenericWizardPage());
				// A schedule is created only when the dialog closes with OK; on cancel this method
				// does nothing more.
				if (dialog.open() == Window.OK) {
					backEnd.getJobService().createSchedule(job, scheduleWizard.getSchedule(), scheduleWizard.isScheduleEnabled(), scheduleWizard.getQueueHandler(), scheduleWizard.getTimeZone());
				}
			}
		}, "Can`t add schedule", () -> ServerVersion.getServerVersion(backEnd));
	}	
}
