/*
 * Prints the comment header that opens an export script and builds a shorter tab-indented summary
 * of the same version, build and build-date lines for the caller.
 */
package com.tellenia.dv.export;

import com.tellenia.dv.export.utils.AbstractWriter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InfoWriter  extends AbstractWriter {
	public static final SimpleDateFormat EXTENDED_DATEFORMAT = new SimpleDateFormat("dd.MM.yy  HH:mm:ss.SSS");
	
	public InfoWriter(StringBuilder builder, String separator) {
		super(builder, separator);
	}
	
	public String printInfo(Date now, String version, String build, String buildDate, String additionalInfo, String warning){
		StringBuilder info = new StringBuilder();
		printComment("CData Virtuality exported objects");
		printComment("Created: " + EXTENDED_DATEFORMAT.format(now));
		String versionInfo = "Server version: " + version;
		String buildInfo = "Build: " + build;
		printComment(versionInfo);
		printComment(buildInfo);
		// The BUILD_DATE_MISSING sentinel suppresses the build-date line in both the header and
		// the returned summary; buildDateInfo staying null carries that decision down to the
		// summary step.
		boolean isBuildDateMissing = "BUILD_DATE_MISSING".equals(buildDate);
		String buildDateInfo = null;
		if (!isBuildDateMissing){
			buildDateInfo = "Build date: " + buildDate;
			printComment(buildDateInfo);
		}
		printComment(additionalInfo);
		// The separator is trimmed so any padding around it does not show in the hint.
		printComment("Please set statement separator to "+ getSeparator().trim() + " before importing");
		info.append("\t" + versionInfo + "\n");
		info.append("\t" + buildInfo + "\n");
		if (buildDateInfo != null){
			info.append("\t" + buildDateInfo+ "\n");
		}
		// A null or blank warning is skipped; otherwise it goes into both outputs, without the
		// leading tab the other summary lines get.
		if (warning!=null && !warning.trim().isEmpty()){
			printComment(warning);
			info.append(warning+"\n");
		}
		return info.toString();
	}
}
