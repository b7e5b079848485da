/*
 * Builds an SMS payment order from a bundled "/ddp" resource of key:value lines. getBilling checks
 * the item ID and price, then queryPayInfo reads the config and randomly picks a DDSMSCODE entry
 * whose amount equals the price. queryPayInfo then assembles the strings that getBilling copies
 * into SmsFeeInfo fields. Several config values pass through rotateText, a fixed character shift,
 * before use.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

public final class SmsBilling
{
    /**
     * A single shared generator is used to choose among codes that match the same price.
     */
    private static final Random random = new Random();
    
    /**
     * Returns {confirm, key, price text, description, order} in the order getBilling indexes them.
     * A read failure becomes IllegalArgumentException; a non-numeric amount after '|' throws
     * NumberFormatException out of this method.
     */
    private static String[] queryPayInfo(String itemId, int price)
    {
        try
        {
            String config = readConfig();
            String codes = findValue(config, "DDSMSCODE");
            boolean found = false;
            Vector codeList = null;
            if ((codes != null) && (codes.length() != 0))
            {
                String decoded = rotateText(codes);
                // 按";"拆分出"代码|金额"列表
                Vector parts = new Vector();
                String sp = ";";
                int k = sp.length();
                int i;
                int j;
                // Splits on ';', keeping empty pieces and always adding a final piece. For
                // example, "A|5;B|10" gives "A|5" and "B|10", while "A|5;" gives "A|5" and "".
                for (i = 0; decoded.indexOf(sp, i) >= i; i = j + k)
                    if ((j = decoded.indexOf(sp, i)) == i)
                        parts.addElement("");
                    else
                        parts.addElement(decoded.substring(i, j));
                if (i < decoded.length())
                    parts.addElement(decoded.substring(i));
                else
                    parts.addElement("");
                String[] entries = new String[parts.size()];
                parts.copyInto(entries);
                codeList = new Vector();
                for (int m = 0; m < entries.length; m++)
                {
                    int n;
                    // n > 0 requires a non-empty code before '|', so empty pieces and pieces
                    // without '|' are skipped.
                    if ((n = entries[m].indexOf("|")) > 0)
                    {
                        String code = entries[m].substring(0, n);
                        if (price == Integer.parseInt(entries[m].substring(n + 1)))
                        {
                            found = true;
                            codeList.addElement(code);
                        }
                    }
                }
            }
            // Throws when no code matched the price, which includes a missing or empty DDSMSCODE.
            if (!found)
                throw new IllegalArgumentException("必须提供至少一个收费代码！");
            if (!found)
                return null;
            int size = codeList.size();
            int index;
            // Flips a negative random int so that index % size chooses among the matching codes.
            if ((index = random.nextInt()) < 0)
                index = -index;
            String code = (String)codeList.elementAt(index % size);
            String priceText = String.valueOf(price);
            // These values are restored with rotateText, while DDSMSDESC and DDSMSSRC are used as
            // read.
            String order = rotateText(findValue(config, "DDSMSORDER"));
            String confirm = rotateText(findValue(config, "DDSMSCONFIRM"));
            String desc = TextUtil.replace(findValue(config, "DDSMSDESC"), "{T}", priceText);
            String src = findValue(config, "DDSMSSRC");
            String channel = rotateText(findValue(config, "DDSMSCHANNEL"));
            // The message body is the code and item ID, then source and channel, each preceded by
            // an underscore.
            String key = new StringBuffer().append(code).append(itemId).append("_").append(src).append("_").append(channel).toString();
            return new String[]{
                confirm, 
                key,
                priceText, 
                desc, 
                order};
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new IllegalArgumentException("未找到收费代码！");
        }
    }
    
    /**
     * A null item ID passes the check; any other ID must have three characters and be accepted by
     * Integer.parseInt. Price must be 1..30.
     */
    public static SmsFeeInfo getBilling(String str, int price)
    {
        if ((str != null) && ((str.length() != 3) || (!(isNumeric(str)))))
            throw new IllegalArgumentException("无效道具ID！");
        if ((price <= 0) || (price > 30))
            throw new IllegalArgumentException("无效计费金额！");
        SmsFeeInfo payInfo = new SmsFeeInfo();
        String[] priceInfo = queryPayInfo(str, price);
		System.out.println(priceInfo);
        payInfo.chargeNumber = priceInfo[0];
        payInfo.chargeContent = priceInfo[1];
        payInfo.chargePrice = Integer.parseInt(priceInfo[2]);
        payInfo.chargeTip = priceInfo[3];
        // priceInfo[2] is the requested price as text, so chargePrice equals price here and
        // chargeCount is 1.
        payInfo.chargeCount = price / payInfo.chargePrice;
        // A '#' in the description marks an order that needs a second message; that number comes
        // from DDSMSORDER and reuses the same body.
        if (payInfo.chargeTip.indexOf("#") != -1)
        {
            payInfo.freeNumber = priceInfo[4];
            payInfo.freeContent = payInfo.chargeContent;
            payInfo.isSent = true;
        } 
		else
            payInfo.isSent = false;
        return payInfo;
    }
    
    /**
     * Returns true when Integer.parseInt accepts the whole string, so a signed value such as "-12"
     * counts.
     */
    private static boolean isNumeric(String value)
    {
        try
        {
            Integer.parseInt(value);
            return true;
        } 
		catch (Exception e)
        {
        }
        return false;
    }
    
    /**
     * Reads /ddp as UTF-8 in 512-byte blocks and turns each carriage return into a space, so lines
     * end at \n alone.
     */
    private static String readConfig() throws IOException
    {
        StringBuffer rtn = new StringBuffer();
        String config = "UTF-8";
        InputStream in = null;
        try
        {
            in = new Object().getClass().getResourceAsStream("/ddp");
            byte[] buffer = new byte[512];
            int len;
            while ((len = in.read(buffer)) > 0)
			{
                rtn.append(new String(buffer, 0, len, config));
			}
        } 
		finally
        {
            if (in != null)
			{
                in.close();
                in = null;
            }
        }
        return rtn.toString().replace('\r', ' ');
    }
    
    /**
     * Returns the text after the first ':' of the first trimmed line that starts with key, or the
     * whole line if it has no ':'. The content must end each line with \n; a blank first line or a
     * final line without \n ends or escapes the scan, and the method returns null.
     */
    private static String findValue(String content, String key)
    {
        int len = "\n".length();
        int pos = content.indexOf("\n");
        int index = 0;
        while (pos > 0)
        {
            String line = content.substring(index, pos).trim();
            if (line.startsWith(key))
			{
                return line.substring(line.indexOf(':') + 1);
            }
            index = pos + len;
            pos = content.indexOf("\n", index);
        }
        return null;
    }
    
    // 对数字和大写字母做固定移位还原，其余字符不变
    private static String rotateText(String text)
    {
        byte[] bytes = text.getBytes(); //读取字符串字节数组内容
        byte[] result = new byte[bytes.length]; //声明一个bytes长度的result数组
        for (int i = 0; i < bytes.length; i++)
        {
            byte ch = bytes[i];
            // Digits '0'..'2' move up 7 and '3'..'9' move down 3, so digits stay digits; for
            // example, '0' becomes '7' and '5' becomes '2'.
            if ((ch < 48) || (ch > 57))
			{
                if ((ch < 65) || (ch > 90))
				{
                    result[i] = ch;
                    continue;
                }
                // Letters 'A'..'C' move up 23 and 'D'..'Z' move down 3, staying within A..Z; for
                // example, 'A' becomes 'X'.
                result[i] = (byte)(ch + (ch <= 67  ? 23 : -3));
            }
            else
            {
                result[i] = (byte)(ch + (ch <= 50
										  ? 7
										  : -3)); //结果放在result中;
            }
        }
        // Both conversions use the platform default charset, and bytes outside the two ranges are
        // copied unchanged.
        return new String(result);
    }
}
