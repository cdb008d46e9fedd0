/*
 * Mutable record of a link's name, URL, description and type, created empty and filled field by
 * field through setters. Any field not yet set reads back as null from its getter.
 */
package app.model;

public class Link {

    String name;

    String url;


    String description;


    String type;



    public Link(){

        super();

    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public void track(String app) {

    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
