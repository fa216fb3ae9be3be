package be.zalbera.ilabt.jfed.connectivity_tester;

import java.util.concurrent.Callable;

/** One check of the network connectivity the programs need. */
public interface ConnectivityTest extends Callable<ConnectivityTestResult> {
    String getName();

    /**
     * Whether the check can only run once the user has logged in.
     */
    boolean isLoginRequired();

    @Override
    ConnectivityTestResult call();
}
