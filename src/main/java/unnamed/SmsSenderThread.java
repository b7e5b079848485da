/*
 * Background worker that polls every 150 ms and performs one send step whenever pending is true,
 * reading and updating the order held by the SmsPaymentCanvas. A step sends the second message
 * once if freeNumber and freeContent are set and timestamp is 0; otherwise it sends one charge
 * message while state is below the amount. On success it advances the counters, saves through
 * GameProgress.save and updates the canvas. On failure it stops sending and shows a retry prompt.
 */
package unnamed;

import com.jalsafen.SmsPaymentCanvas;

public final class SmsSenderThread extends Thread
{
	/**
	 * Set from outside to request one step; the loop clears it after the step has run.
	 */
	public boolean pending;
	private SmsPaymentCanvas billing;

	public SmsSenderThread(SmsPaymentCanvas billing)
	{
		this.billing = billing;
		this.pending = false;
		// The thread starts inside the constructor, so polling begins as soon as the object
		// exists.
		start();
	}

	public final void run()
	{
		while (true)
		{
			try
			{
				if (this.pending)
				{
					if ((SmsPaymentCanvas.orderOf(this.billing).freeNumber != null)
							&& (SmsPaymentCanvas.orderOf(this.billing).freeNumber.length() != 0)
							&& (SmsPaymentCanvas.orderOf(this.billing).freeContent != null)
							&& (SmsPaymentCanvas.orderOf(this.billing).freeContent.length() != 0)
							&& (SmsPaymentCanvas.orderOf(this.billing).timestamp == 0L))
					{
						if (SmsSender.sendSms(SmsPaymentCanvas.orderOf(this.billing).freeNumber, SmsPaymentCanvas.orderOf(this.billing).freeContent))
						{
							// A nonzero timestamp marks the second message as sent, so later steps
							// fall through to the charge branch.
							SmsPaymentCanvas.orderOf(this.billing).timestamp = System.currentTimeMillis();
							SmsPaymentCanvas.orderOf(this.billing).index += 1;
							GameProgress.save(SmsPaymentCanvas.orderOf(this.billing), SmsPaymentCanvas.productIdOf(this.billing), SmsPaymentCanvas.amountOf(this.billing));
							SmsPaymentCanvas.showSendResult(this.billing, true);
							SmsPaymentCanvas.updateButtonLabels(this.billing, "下一步", "返回");
						}
						else
						{
							SmsPaymentCanvas.stopSending(this.billing, false);
							SmsPaymentCanvas.updateButtonLabels(this.billing, "确定", "返回");
							SmsPaymentCanvas.updateBodyText(this.billing, "发送状态", new StringBuffer( "发送第" ).append(SmsPaymentCanvas.orderOf(this.billing).index + 1).append("条短信失败，点击“确定”重新再试，点击“返回”，回到游戏。").toString(), true);
						} 
					} 
					else if (SmsPaymentCanvas.orderOf(this.billing).state < SmsPaymentCanvas.amountOf(this.billing))
					{
						if (SmsSender.sendSms(SmsPaymentCanvas.orderOf(this.billing).chargeNumber, SmsPaymentCanvas.orderOf(this.billing).chargeContent))
						{
							// state accumulates the paid amount; reaching exactly the amount ends
							// the purchase below.
							SmsPaymentCanvas.orderOf(this.billing).state += SmsPaymentCanvas.orderOf(this.billing).chargePrice;
							SmsPaymentCanvas.orderOf(this.billing).index += 1;
							GameProgress.save(SmsPaymentCanvas.orderOf(this.billing), SmsPaymentCanvas.productIdOf(this.billing), SmsPaymentCanvas.amountOf(this.billing));
							SmsPaymentCanvas.updateButtonLabels(this.billing, "文字不变", "返回");
							if (SmsPaymentCanvas.orderOf(this.billing).state == SmsPaymentCanvas.amountOf(this.billing))
							{
								SmsPaymentCanvas.updateButtonLabels(this.billing, "", "返回游戏");
								SmsPaymentCanvas.updateBodyText(this.billing, "发送状态", new StringBuffer( "恭喜您获得" ).append(SmsPaymentCanvas.productNameOf(this.billing)).append("，成功购买，费用为").append(SmsPaymentCanvas.amountOf(this.billing)).append("元，客服电话:010-55501234").toString(), false);
								SmsPaymentCanvas.stopSending(this.billing, false);
							} 
							else
							{
								SmsPaymentCanvas.updateButtonLabels(this.billing, "下一步", "文字不变");
								SmsPaymentCanvas.showSendResult(this.billing, false);
							} 
						} 
						else
						{
							SmsPaymentCanvas.stopSending(this.billing, false);
							SmsPaymentCanvas.updateButtonLabels(this.billing, "确定", "返回");
							SmsPaymentCanvas.updateBodyText(this.billing, "发送状态", new StringBuffer( "发送第" ).append(SmsPaymentCanvas.orderOf(this.billing).index + 1).append("条短信失败，点击“确定”重新再试，点击“返回”，回到游戏。").toString(), true);
						} 
					} 
					// Cleared after success and after failure alike, so a retry needs pending set
					// again.
					this.pending = false;
				} 
				sleep(150L);
			} 
			catch (InterruptedException e)
			{
				e.printStackTrace();
			} 
		}
	}
}
