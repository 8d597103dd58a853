/*
 * Runs a handler's work on a new background thread, calling onStart, then execute, then either
 * onSuccess or, if execute threw, onFailure with that exception. AsyncUIHandler turns those
 * callbacks into UI-thread hooks through the default SWT Display.
 */
package com.tellenia.dv.gui.admin.backend.utils;

import org.eclipse.swt.widgets.Display;

public class AsyncQueryExecutor {

	public static abstract class AsyncHandler {
		
		public abstract void execute() throws Exception;

		public void onStart() {
		}
		
		public void onSuccess() {		
		}

		public void onFailure(Exception e) {
		}

	}
	
	/**
	 * Each callback is final and forwards to its UI hook through syncExec, so the worker thread
	 * waits until the UI thread has run the hook.
	 */
	public static abstract class AsyncUIHandler extends AsyncHandler {
		
		@Override
		public final void onStart() {
			Display.getDefault().syncExec(new Runnable(){
				@Override
				public void run() {
					AsyncUIHandler.this.onStartUI();					
				}});
		}

		@Override
		public final void onSuccess() {
			Display.getDefault().syncExec(new Runnable(){
				@Override
				public void run() {				
					AsyncUIHandler.this.onSuccessUI();
				}});
		}

		@Override
		public final void onFailure(final Exception e) {
			
			Display.getDefault().syncExec(new Runnable(){
				@Override
				public void run() {
					AsyncUIHandler.this.onFailureUI(e);					
				}});

		}
		
		public void onStartUI(){
			
		}

		public void onSuccessUI(){
			
		}
		
		public void onFailureUI(Exception e){
			
		}

		
	}

	
	/**
	 * Returns at once, and each call starts its own thread. Exceptions are caught only around
	 * execute, not around the callbacks.
	 */
	public static void run(final AsyncHandler handler ) {
		
		new Thread() {

			@Override
			public void run() {	
				handler.onStart();
				try {
					handler.execute();
				} catch (Exception e) {
					handler.onFailure(e);							
					return;
				}
				// onSuccess is reached only when execute completed without an exception.
				handler.onSuccess();					
			}
		}.start();

	}

}
