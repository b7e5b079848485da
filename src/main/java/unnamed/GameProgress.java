/*
 * Persists one SmsFeeInfo payment record per name and level in a private MIDP record store, and
 * separately holds the layout values for one text row with an optional icon. load and save reach
 * the same store through openStore, and both use only record 1. Both write or read the state int
 * first, and the remaining billing fields only while state is below level, so once state reaches
 * level the record holds just that int.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class GameProgress
{
	/**
	 * Row height: the constructor sets it to the larger of the font height and startY.
	 */
	int limit;
	Image image;
	int startX;
	int startY;
	int stage;
	String text;
	int color;
	/**
	 * Narrowed to short by the constructor, so int arguments outside -32768..32767 wrap.
	 */
	short speed;
	int duration;
	
	public GameProgress()
	{
	}
	
	/**
	 * Opens the store named "dcn" + name + level, creating it if absent; for example, name "001"
	 * and level 10 give "dcn00110". Returns null when opening fails, and both callers then skip
	 * storage.
	 */
	private static RecordStore openStore(String name, int level)
	{
		RecordStore store = null;
		try {
			StringBuffer s = new StringBuffer();
			s.append("dcn").append(name).append(level);
			store = RecordStore.openRecordStore(s.toString(), true, RecordStore.AUTHMODE_PRIVATE, false);
			store.setMode(RecordStore.AUTHMODE_PRIVATE, false);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return store;
	}
	
	/**
	 * Returns null when the store cannot be opened, holds no record, or a read throws; once
	 * opened, the store is closed in the finally block on every path.
	 */
	public static SmsFeeInfo load(String name, int level)
	{
		ByteArrayInputStream bais = null;
		DataInputStream dais = null;
		RecordStore store;
		if ((store = openStore(name, level)) == null)
			return null;
		try {
			if (store.getNumRecords() == 0)
				return null;
			// The buffer is sized from record 1, the only record save ever writes.
			byte[] buf = new byte[store.getRecordSize(1)];
			int rdlen = store.getRecord(1, buf, 0);
			bais = new ByteArrayInputStream(buf, 0, rdlen);
			dais = new DataInputStream(bais);
			SmsFeeInfo pi = new SmsFeeInfo();
			pi.state = dais.readInt();
			// The read order must match the write order in save. The buf.length > 4 test skips the
			// optional fields when only the state int was stored; when state is at least level,
			// those fields keep their defaults.
			if (pi.state < level)
				if (buf.length > 4) {
					pi.chargePrice = dais.readInt();
					pi.chargeNumber = dais.readUTF();
					pi.chargeContent = dais.readUTF();
					pi.chargeTip = dais.readUTF();
					pi.chargeCount = dais.readInt();
					pi.freeNumber = dais.readUTF();
					pi.freeContent = dais.readUTF();
					pi.isSent = dais.readBoolean();
					pi.index = dais.readInt();
					pi.timestamp = dais.readLong();
				}
			
			bais.close();
			dais.close();
			return pi;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				store.closeRecordStore();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Errors while writing are printed and swallowed, so the caller gets no signal that the save
	 * failed.
	 */
	public static void save(SmsFeeInfo pi, String name, int level)
	{
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		RecordStore store;
		if ((store = openStore(name, level)) == null)
			return;
		try {
			try {
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
				dos.writeInt(pi.state);
				// This is the same condition load uses, so a record written with state at or above
				// level contains only the 4-byte state.
				if (pi.state < level) {
					dos.writeInt(pi.chargePrice);
					dos.writeUTF(pi.chargeNumber);
					dos.writeUTF(pi.chargeContent);
					dos.writeUTF(pi.chargeTip);
					dos.writeInt(pi.chargeCount);
					dos.writeUTF(pi.freeNumber);
					dos.writeUTF(pi.freeContent);
					dos.writeBoolean(pi.isSent);
					dos.writeInt(pi.index);
					dos.writeLong(pi.timestamp);
				}
				
				byte[] data = baos.toByteArray();
				// Record IDs start at 1, so addRecord on an empty store creates the record that
				// load and later saves use.
				if (store.getNumRecords() == 0)
					store.addRecord(data, 0, data.length);
				else
					store.setRecord(1, data, 0, data.length);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		finally {
			try {
				store.closeRecordStore();
			}
			catch (RecordStoreNotOpenException e) {
				e.printStackTrace();
			}
			catch (RecordStoreException e) {
				e.printStackTrace();
			}
		}
	}
	
	public GameProgress(String text, Image image, int startX, int startY, int stage, int speed, int duration, int color)
	{
		this.limit = DrawUtil.fontHeight;
		this.color = 0x373737;
		this.text = text;
		this.speed = (short)speed;
		this.duration = duration;
		this.image = image;
		this.stage = stage;
		this.startX = startX;
		this.startY = startY;
		// The row height (limit) is the font height, or the icon height (startY) when the icon is taller.
		if (this.startY > this.limit)
			this.limit = this.startY;
		this.color = color;
	}
}
