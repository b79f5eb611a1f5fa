/*
 * Read-only pair of an index and a label, which default to 0 and an empty string when built
 * without arguments.
 */
package unnamed;

public class ImmutableIndexLabel {

    private int index = 0;
    private String label = "";

    public ImmutableIndexLabel() {
    }

    public ImmutableIndexLabel(int index, String label) {
        this.index = index;
        this.label = label;
    }


    public int getIndex() {
        return index;
    }

    public String getLabel() {
        return label;
    }

}
