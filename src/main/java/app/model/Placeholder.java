/*
 * Class with no fields or behavior; constructing it only calls Object's constructor.
 */
package app.model;

public class Placeholder {

    public Placeholder(){


        super();



    }



}
