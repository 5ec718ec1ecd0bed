package com.tm.speedtest;

import android.os.Handler;

/**
 * PreTask
 * 
 * A background task that animates the speedometer value up to maxVal and back down,
 * sending each step to the handler, and finally sends a completion message.
 * 
 */
final class PreTask extends STTask
{
	private final Handler handler;
	private volatile boolean running = true;

	private int maxVal;

	public PreTask(Handler handler, int maxValue)
	{
		this.handler = handler;
		this.maxVal = maxValue;
	}

	@Override
	public void run()
	{
		final Thread currentThread = Thread.currentThread();

		while (!currentThread.isInterrupted() && this.running)
		{
			try
			{
				// message 11: animation step value
				int animationVal = 100;
				while (animationVal < maxVal && this.running)
				{
					Thread.sleep(20);
					this.handler.obtainMessage(STConstants.PRE_TASK_UPDATE, Integer.valueOf(animationVal)).sendToTarget();
					animationVal = animationVal * 3 / 2;
				}

				animationVal = maxVal;
				while (animationVal > 50 && this.running)
				{
					Thread.sleep(20);
					this.handler.obtainMessage(STConstants.PRE_TASK_UPDATE, Integer.valueOf(animationVal)).sendToTarget();
					animationVal = animationVal * 2 / 3;
				}
				Thread.sleep(200);
				this.handler.obtainMessage(STConstants.PRE_TASK_UPDATE, Integer.valueOf(0)).sendToTarget();

				Thread.sleep(200);
				this.handler.obtainMessage(STConstants.PRE_TASK_UPDATE, Integer.valueOf(0)).sendToTarget();

			}
			catch (InterruptedException e)
			{
				// interrupted: end the animation
			}
			this.running = false;
		}

		// message 10: animation finished
		this.handler.sendEmptyMessage(STConstants.PRE_TASK_DONE);
	}

	@Override
	public void interrupt()
	{
		running = false;
	}

}
