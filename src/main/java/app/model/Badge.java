/*
 * Fixed description of a badge's size, label and icon path, set by the four-argument constructor.
 * Only index can change afterwards; it stays 0 until setIndex is called, because neither
 * constructor sets it.
 */
package app.model;

public class Badge {
    int index;
    int width;
    int height;
    String label;
    String iconPath;
    public Badge(){
        super();
    }
    public Badge(int width,int height, String label, String iconPath){
        super();
        this.width=width;
        this.height = height;
        this.label = label;
        this.iconPath = iconPath;
    }

    public int getHeight() {
        return height;
    }

    public String getLabel() {
        return label;
    }

    public String getIconPath() {
        return iconPath;
    }

    public int getIndex() {
        return index;
    }

    public int getWidth() {
        return width;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
