/*
 * Mutable index and label pair; label starts as an empty string and index as 0.
 */
package unnamed;

public class IndexLabel {
    private int index;
    private String label = "";
    public int getIndex() {
        return index;
    }
    public void setIndex(int index) {
        this.index = index;
    }
    public String getLabel() {
        return label;
    }
    public void setLabel(String label) {
        this.label = label;
    }
}
