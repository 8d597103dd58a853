/*
 * Assembles the optimization-and-job script. Sub-writers handed out here append to a private
 * internal buffer, and printBody later copies that buffer into the outer builder as one BEGIN/END
 * block. Around the block it may emit calls that temporarily raise the MAX_DECODER_OBJECT_SIZE
 * default option to fit the body and then set it back. setCurrentMaxObjectSize must be called
 * before printBody for the current value to count.
 */
package com.tellenia.dv.export.job;

import com.tellenia.dv.export.utils.AbstractWriter;

public class OptimizationAndJobWriter extends AbstractWriter {
	
	/**
	 * Statement separator used by all sub-writers and while copying the buffer into the block.
	 */
	public static String PROC_LINES_SEPARATOR = ";"; //$NON-NLS-1$
	private StringBuilder internalBuilder;
	private Integer currentMaxObjectSize = null;
	/**
	 * Floor for the option value; 33554432 is 32 × 1024 × 1024.
	 */
	private static final int MINIMUM_MAX_DECODER_OBJECT_SIZE_VALUE =  33554432;

	public OptimizationAndJobWriter(StringBuilder builder, String separator) {
		super(builder, separator);
		this.internalBuilder = new StringBuilder();
	}

	public FullOptimizationWriter getFullOptimizationWriter() {
		FullOptimizationWriter fullOptimizationWriter = new FullOptimizationWriter(this.internalBuilder, PROC_LINES_SEPARATOR);
		fullOptimizationWriter.setIntend("   ");
		return fullOptimizationWriter;
	}

	public OptimizationWriter getOptimizationWriter() {
		OptimizationWriter optWriter = new OptimizationWriter(this.internalBuilder, PROC_LINES_SEPARATOR);
		optWriter.setIntend("   ");
		return optWriter;
	}

	public JobWriter getJobWriter(boolean skipJobValidation) {
		JobWriter jobWriter = new JobWriter(this.internalBuilder, PROC_LINES_SEPARATOR, skipJobValidation);
		jobWriter.setIntend("   ");
		return jobWriter;
	}
	
	public void printBegin() {
		printRawLine("BEGIN"); //$NON-NLS-1$
	}
	
	public void printEnd() {
		printStatement("END"); //$NON-NLS-1$
	}

	public void printBody() {
		// Estimates the body size at two bytes per char; for example, 20,000,000 chars gives
		// 40,000,000.
		int sizeBytes = this.internalBuilder.length() * 2 ;
		
		Boolean changeValue = true;
		
		// The raise is skipped only when a known current value both exceeds the estimate and is at
		// least the floor; a current value of 50,000,000 against an estimate of 40,000,000 keeps
		// it.
		if ( this.currentMaxObjectSize instanceof Integer  
				&& this.currentMaxObjectSize.intValue() > sizeBytes 
				&& this.currentMaxObjectSize.intValue() >= MINIMUM_MAX_DECODER_OBJECT_SIZE_VALUE ) {
					changeValue = false;
		}
		
		if ( changeValue ) {
			// Never sets a value below the floor: an estimate of 1,000 still raises the option to
			// 33554432.
			if ( sizeBytes < MINIMUM_MAX_DECODER_OBJECT_SIZE_VALUE ) {
				sizeBytes = MINIMUM_MAX_DECODER_OBJECT_SIZE_VALUE;
			}
			printComment("Current MAX_DECODER_OBJECT_SIZE is lower then what is needed. Increasing value temporarily");
			printFormatStatement("call SYSADMIN.setDefaultOptionValue('MAX_DECODER_OBJECT_SIZE', '%d') OPTION $NOFAIL", sizeBytes);
			printNewline();
		}

		printBegin();
		setIntend("   ");
		String separator = getSeparator();
		setIntend("   ");
		// Swaps in the block separator while copying, then restores the outer one.
		setSeparator(PROC_LINES_SEPARATOR);
		printRawData(this.internalBuilder);
		setSeparator(separator);
		setIntend("");
		printEnd();
		
		if ( changeValue ) {
			// A known current value at or above the floor is put back. Otherwise the floor is set
			// only if the raise went above it: with a null current value and an estimate of
			// 40,000,000, the option is raised to 40,000,000 and then set to 33554432.
			if ( this.currentMaxObjectSize instanceof Integer  && this.currentMaxObjectSize.intValue() >= MINIMUM_MAX_DECODER_OBJECT_SIZE_VALUE ) {
				printComment("Restoring MAX_DECODER_OBJECT_SIZE original value");
				printFormatStatement("call SYSADMIN.setDefaultOptionValue('MAX_DECODER_OBJECT_SIZE', '%d') OPTION $NOFAIL", this.currentMaxObjectSize);
			} else if (  sizeBytes > MINIMUM_MAX_DECODER_OBJECT_SIZE_VALUE ) {
				printComment("Assigning to MAX_DECODER_OBJECT_SIZE the minimum possible value");
				printFormatStatement("call SYSADMIN.setDefaultOptionValue('MAX_DECODER_OBJECT_SIZE', '%d') OPTION $NOFAIL", MINIMUM_MAX_DECODER_OBJECT_SIZE_VALUE);
			}
		}

	}
	
	public void setCurrentMaxObjectSize(Integer maxDecoderObjectSize) {
		this.currentMaxObjectSize = maxDecoderObjectSize;
	}

}
