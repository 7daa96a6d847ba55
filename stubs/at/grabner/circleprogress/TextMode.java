/*
 * Stand-in for the circle progress library's TextMode (not served by any registry reached here):
 * what the view writes in its centre.
 */
package at.grabner.circleprogress;

public enum TextMode {
    VALUE
}
