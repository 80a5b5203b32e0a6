/*
 * Declares an empty public class with no fields or methods.
 */
package com.ixdaza.atp.widget;

public class intallIcon {
}
