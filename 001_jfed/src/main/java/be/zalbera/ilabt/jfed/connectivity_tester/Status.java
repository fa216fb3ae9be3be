/*
 * The three outcomes a connectivity test result can report.
 */
package be.zalbera.ilabt.jfed.connectivity_tester;

public enum Status {
    SUCCEEDED, FAILED, SKIPPED
}
