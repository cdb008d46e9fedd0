/*
 * Record linking an author Account to a title, subtitle and count, set together by the
 * four-argument constructor and read through getters. The no-argument form leaves author null and
 * count 0.
 */
package app.model;

public class Comment  {

    Account author;
    String title;
    String subtitle;
    int count;
    
    public Comment(){
        super();
    }
    
    public Comment(Account author,String title, String subtitle,int count){
        super();
        
        this.author=author;
        this.title=title;
        this.subtitle=subtitle;
        this.count=count;
    }

    public String getTitle() {
        return title;
    }

    public int getCount() {
        return count;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Account getAuthor() {
        return author;
    }


}
