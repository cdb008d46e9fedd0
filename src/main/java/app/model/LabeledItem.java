/*
 * Holds a name, title and description, all set by the only constructor and exposed only through
 * getters; arguments are stored as given, nulls included.
 */
package app.model;

public class LabeledItem {

    String name;
    String title;
    String description;

    public  LabeledItem(String name,String title,String description){
        super();
        this.name=name;
        this.title=title;
        this.description=description;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }
}
