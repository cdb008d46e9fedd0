/*
 * An empty class with no fields, methods or declared constructors.
 */
package io.mi.ra.kee.ui.model;

public class Stub {
}
