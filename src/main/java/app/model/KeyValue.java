/*
 * String pair set once by the constructor; with no setters, both values are read only through
 * getters.
 */
package app.model;

public class KeyValue {

    String key;
    String value;

    public KeyValue(String key, String value){
        this.key=key;
        this.value=value;

    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }
}
