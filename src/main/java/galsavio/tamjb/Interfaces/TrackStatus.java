/*
 * File states, stored by name; only OK files are queued, and MISSING ones are skipped.
 */
package galsavio.tamjb.Interfaces;

public enum TrackStatus {
    OK, MISSING
}
