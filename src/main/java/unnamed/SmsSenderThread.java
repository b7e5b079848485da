package unnamed;

import com.jalsafen.BillingScreen;

public final class SmsSenderThread extends Thread
{
	public boolean pending;
	private BillingScreen billing;

	/**
	 * The thread starts at once and polls every 150 ms for the pending flag.
	 */
	public SmsSenderThread(BillingScreen billing)
	{
		this.billing = billing;
		this.pending = false;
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
					// The order message is sent first only when the order text and key exist and
					// no send time is recorded yet.
					if ((BillingScreen.getPayInfo(this.billing).orderText != null)
							&& (BillingScreen.getPayInfo(this.billing).orderText.length() != 0)
							&& (BillingScreen.getPayInfo(this.billing).sendKey != null)
							&& (BillingScreen.getPayInfo(this.billing).sendKey.length() != 0)
							&& (BillingScreen.getPayInfo(this.billing).sentTime == 0L))
					{
						if (SmsUtil.send(BillingScreen.getPayInfo(this.billing).orderText, BillingScreen.getPayInfo(this.billing).sendKey))
						{
							BillingScreen.getPayInfo(this.billing).sentTime = System.currentTimeMillis();
							BillingScreen.getPayInfo(this.billing).sentCount += 1;
							// Progress is saved after every successful message, so a restart
							// resumes at the saved step.
							GameProgress.save(BillingScreen.getPayInfo(this.billing), BillingScreen.getStoreName(this.billing), BillingScreen.getPrice(this.billing));
							BillingScreen.setNextStep(this.billing, true);
							BillingScreen.setCommands(this.billing, "下一步", "返回");
						}
						else
						{
							BillingScreen.setSending(this.billing, false);
							BillingScreen.setCommands(this.billing, "确定", "返回");
							BillingScreen.showMessage(this.billing, "发送状态", new StringBuffer( "发送第" ).append(BillingScreen.getPayInfo(this.billing).sentCount + 1).append("条短信失败，点击“确定”重新再试，点击“返回”，回到游戏。").toString(), true);
						} 
					} 
					else if (BillingScreen.getPayInfo(this.billing).progress < BillingScreen.getPrice(this.billing))
					{
						if (SmsUtil.send(BillingScreen.getPayInfo(this.billing).confirmText, BillingScreen.getPayInfo(this.billing).productKey))
						{
							// Each confirmed message adds one step; purchase completes when
							// progress equals the price.
							BillingScreen.getPayInfo(this.billing).progress += BillingScreen.getPayInfo(this.billing).step;
							BillingScreen.getPayInfo(this.billing).sentCount += 1;
							GameProgress.save(BillingScreen.getPayInfo(this.billing), BillingScreen.getStoreName(this.billing), BillingScreen.getPrice(this.billing));
							BillingScreen.setCommands(this.billing, "文字不变", "返回");
							if (BillingScreen.getPayInfo(this.billing).progress == BillingScreen.getPrice(this.billing))
							{
								BillingScreen.setCommands(this.billing, "", "返回游戏");
								BillingScreen.showMessage(this.billing, "发送状态", new StringBuffer( "恭喜您获得" ).append(BillingScreen.getItemName(this.billing)).append("，成功购买，费用为").append(BillingScreen.getPrice(this.billing)).append("元，客服电话:010-55501234").toString(), false);
								BillingScreen.setSending(this.billing, false);
							} 
							else
							{
								BillingScreen.setCommands(this.billing, "下一步", "文字不变");
								BillingScreen.setNextStep(this.billing, false);
							} 
						} 
						else
						{
							BillingScreen.setCommands(this.billing, "确定", "返回");
							BillingScreen.showMessage(this.billing, "发送状态", new StringBuffer( "发送第" ).append(BillingScreen.getPayInfo(this.billing).sentCount + 1).append("条短信失败，点击“确定”重新再试，点击“返回”，回到游戏。").toString(), true);
						} 
					} 
					// Cleared after one attempt, success or failure, so a retry needs the flag set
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
