/*
 * Demo MIDlet that shows a form with buy and exit commands. Buy opens a SmsPaymentCanvas for
 * product "001" with amount 2 and registers this MIDlet as its callback. The callback writes the
 * result into the form's StringItem and switches the display back to the form.
 */
package com.jalsafen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class xDemoMidlet extends MIDlet implements PaymentCallback,CommandListener{
	public StringItem resultItem = new StringItem(null, "");
	public static xDemoMidlet instance = null;
    public Display display = null;
   	/**
   	 * Command types 4 and 7 are OK and EXIT.
   	 */
   	public Command buyCommand = new Command("购买道具", 4, 1);
	public Command exitCommand = new Command("退出程序", 7, 2);
	public SmsPaymentCanvas gameCanvas;

	public void PayedCallback(boolean result){

		if (result){
		   	this.resultItem.setText("计费成功，进入游戏");
		}
		else{
			this.resultItem.setText("计费失败，请退出");
		}
     	// Reads form through the static instance set in the constructor.
     	this.display.setCurrent(this.instance.form);
	}


	
	public void startApp()
	{
	     
	}
	public void pauseApp()
	{
	}
	public void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
	}


	public Form form = null;
    /**
     * The form is built and shown here, since startApp is empty.
     */
    public xDemoMidlet()
    {
        instance = this;
        this.display = Display.getDisplay(this);
         
        if (form == null)
        {
		form = new Form("购买道具");
        }        
        form.append(resultItem);
		
        form.addCommand(buyCommand);
        form.addCommand(exitCommand);
        form.setCommandListener(this);
       
		this.display.setCurrent(form);
	}
   public void commandAction(Command c, Displayable s)
	{
		if (c == buyCommand)
		{
			 // 进入计费canvas
			 gameCanvas =  new SmsPaymentCanvas(this.instance.display,"001", 2,"棒棒糖","吃一颗满血复活，人品爆发,能够打死小怪兽");
			 // The canvas constructor has already made itself current and started its thread; the
			 // callback is attached right after.
			 gameCanvas.setPaymentCallback(this);
		}
		else if (c == exitCommand)
		{
			try {
					destroyApp(true);
			} catch (MIDletStateChangeException ex) {
				ex.printStackTrace();
			}
			
			notifyDestroyed();
		}
	}

}
