/*
 * Base Runnable whose run only calls execute; attach stores the P4PActivity that subclasses read
 * through the activity field.
 */
package com.obnomex.util.gui;

import com.obnomex.p4p.P4PActivity;

public abstract class ActivityTask implements Runnable {
	
    protected P4PActivity activity;
    
    protected abstract void execute();

	public final void attach(P4PActivity context){
		this.activity = context;
	}
    
	@Override
	public final void run(){
		execute();
	}    
	
	
}
