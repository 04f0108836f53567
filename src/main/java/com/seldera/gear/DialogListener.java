/*
 * Turns a dialog button press or cancel into a queued report. Each listener carries a fixed dialog
 * id and result code, which reach native code on the loop's next tick.
 */
package com.seldera.gear;

import android.content.DialogInterface;

class DialogListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener
{
	final GameLoop loop;
	int m_dialogId;
	int m_result;

	public DialogListener(GameLoop loop, int id, int result)
	{
		this.loop = loop;
		m_dialogId = id;
		m_result = result;
	}

	void report()
	{
		GameLoop.RunOnNextTick(new DialogResultRunnable(this));
	}

	@Override
	public void onClick(DialogInterface dlgIfc, int n)
	{
		report();
	}

	@Override
	public void onCancel(DialogInterface dlgIfc)
	{
		report();
	}
}
