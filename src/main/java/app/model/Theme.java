/*
 * Describes one theme by a code, title, icon URL, width and height, all fixed by the only
 * constructor and read through getters. There is no no-argument constructor, so every value must
 * be supplied up front.
 */
package app.model;

public class Theme {

        String code;
        String title;
        String iconUrl;
        int width;
        int height;
        public Theme(String code,String title,String iconUrl,int width,int height){



            super();

            this.code = code;
            this.title = title;
            this.iconUrl = iconUrl;
            this.width = width;
            this.height = height;

        }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getTitle() {
        return title;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public String getCode() {
        return code;
    }


}
