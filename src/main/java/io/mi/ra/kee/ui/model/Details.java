/*
 * Holds a label, value and hint as strings, all readable and writable through accessors. The
 * two-argument constructor sets value and hint only, so label stays null until setLabel runs.
 */
package io.mi.ra.kee.ui.model;

public class Details {

    private String label;
    private String value;
    private String hint;

    public Details() {
    }

    public Details(String value, String hint) {
        this.value = value;
        this.hint = hint;
    }


    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }
}
