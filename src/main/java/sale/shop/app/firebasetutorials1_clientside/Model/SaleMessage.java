/*
 * Holds one sale message: its text, sender name, sender id and date, all fixed by the constructor,
 * plus a discount flag and percentage that callers set later through setters.
 */
package sale.shop.app.firebasetutorials1_clientside.Model;

import java.util.Date;

public class SaleMessage {

    private String message;
    private String sender;
    private Date date;
    private String senderId;
    private boolean discount;
    private int discountValInPercent = -1;// -1 where the message names no percentage

    /**
     * The discount flag starts false and the percentage starts at -1, so a new message shows no
     * discount until setDiscount and setDiscountValInPercent are called.
     */
    public SaleMessage(String message, String sender, Date date, String senderId) {
        this.message = message;
        this.sender = sender;
        this.date = date;
        this.senderId = senderId;
    }

    public String getMessage() {
        return message;
    }

    public String getSender() {
        return sender;
    }

    public Date getDate() {
        return date;
    }

    public String getSenderId() {
        return senderId;
    }

    public boolean isDiscount() {
        return discount;
    }

    public void setDiscount(boolean discount) {
        this.discount = discount;
    }

    public int getDiscountValInPercent() {
        return discountValInPercent;
    }

    public void setDiscountValInPercent(int discountValInPercent) {
        this.discountValInPercent = discountValInPercent;
    }
}
