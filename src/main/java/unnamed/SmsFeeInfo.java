/*
 * Holds one SMS fee entry: free and paid number and content, paid message count, unit price and
 * prompt text. It also carries status fields, which nothing here reads. toString lists the text
 * and charge fields as labelled lines.
 */
package unnamed;

/**
 * Holds one entry of the SMS fee table (free and paid number/content,
 * message count, unit price).
 */
public final class SmsFeeInfo {

    /** Free-message destination number. */
    public String freeNumber = "";
    /** Free-message content. */
    public String freeContent = "";
    /** Paid-message destination number. */
    public String chargeNumber = "";
    /** Paid-message content. */
    public String chargeContent = "";
    /** Charge prompt text. */
    public String chargeTip = "";

    /** Number of paid messages. */
    public int chargeCount;
    /** Unit price of a paid message. */
    public int chargePrice;

    /**
     * Status and bookkeeping fields; this class gives them no behaviour and toString leaves them
     * out.
     */
    public boolean isSent;
    public int state = 0;
    public int index = 0;

    public long timestamp;

    /**
     * Each field goes on its own labelled line, and the prompt ends with a blank line so that
     * joined entries stay apart.
     */
    public final String toString() {

        StringBuffer buf = new StringBuffer();
        buf.append("免费号码:" + freeNumber + "\n");
        buf.append("免费内容:" + freeContent + "\n");
        buf.append("收费号码:" + chargeNumber + "\n");
        buf.append("收费内容:" + chargeContent + "\n");
        buf.append("收费条数:" + chargeCount + "\n");
        buf.append("收费单价:" + chargePrice + "\n");
        buf.append("收费提示语:" + chargeTip + "\n\n");

        return buf.toString();
    }

}
