package com.galdafen.eclipse.cci;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Helpers for progress monitors that may be null.
 */
public class MonitorUtils
{
	/**
	 * Tells the monitor that the work is done; a null monitor is ignored.
	 */
	public static void done(IProgressMonitor monitor)
	{
		if ( monitor != null )
			monitor.done();
	}
}
