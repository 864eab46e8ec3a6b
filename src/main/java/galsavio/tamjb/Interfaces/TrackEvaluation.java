/*
 * The verdict stored with each file in the reason column; ALL_GOOD is the only value.
 */
package galsavio.tamjb.Interfaces;

public enum TrackEvaluation {
    ALL_GOOD
}
