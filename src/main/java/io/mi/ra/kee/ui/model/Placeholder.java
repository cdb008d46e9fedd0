/*
 * An empty class with only an explicit no-argument constructor.
 */
package io.mi.ra.kee.ui.model;

public class Placeholder {

    public Placeholder() {
    }
}
