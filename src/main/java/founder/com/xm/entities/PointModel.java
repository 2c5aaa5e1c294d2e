/*
 * One row of the points history: when it happened, the amount as text and a label for the entry.
 */
package founder.com.xm.entities;

/**
 * A points record shown by PointAdapter (filled in PointFragment).
 */
public class PointModel {
    private String date;
    /**
     * The amount is kept as the text to display, not parsed into a number.
     */
    private String charge;
    private String label;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getCharge() {
        return charge;
    }

    public void setCharge(String charge) {
        this.charge = charge;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
