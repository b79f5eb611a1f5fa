/*
 * Index and label pair that can be built empty (0 and an empty string) or filled in, and changed
 * later through setters.
 */
package unnamed;

public class MutableIndexLabel {

    private int index ;
    private String label = "" ;


    public MutableIndexLabel(){

    }

    public MutableIndexLabel(int index, String label){
        this.index = index ;
        this.label = label ;

    }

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
