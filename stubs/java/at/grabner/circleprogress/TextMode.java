/*
 * Stand-in for the circle progress library's TextMode, which the build can't fetch: TEXT shows
 * the text set on the view, VALUE (the default) shows the value.
 */
package at.grabner.circleprogress;

public enum TextMode {
    TEXT, VALUE
}
