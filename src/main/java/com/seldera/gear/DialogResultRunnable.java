/*
 * Runs on the loop thread during Tick and forwards one listener's dialog id and result to native
 * code, dropping it when no loop exists.
 */
package com.seldera.gear;

class DialogResultRunnable implements Runnable
{
	final DialogListener listener;
	DialogResultRunnable(DialogListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void run()
	{
		GameLoop loop = GameLoop.s_theLoop;
		if(loop != null)
			loop.nativeDialogResult(listener.m_dialogId, listener.m_result);
	}
}
