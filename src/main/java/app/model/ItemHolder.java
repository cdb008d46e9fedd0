/*
 * Pairs a display label with a Badge; the badge is fixed at construction, while setLabel can
 * replace the label later.
 */
package app.model;

public class ItemHolder {
    String label;
    Badge detail;
    public ItemHolder(String label,int index,Badge detail){

        super();
        this.label=label;
        this.detail = detail;
    }

    public Badge getDetail() {
        return detail;
    }

    public String getLabel() {
        return label;
    }

    public void refresh(int selectedIndex) {
    }

    public void setLabel(String label) {
        this.label = label;
    }

}
