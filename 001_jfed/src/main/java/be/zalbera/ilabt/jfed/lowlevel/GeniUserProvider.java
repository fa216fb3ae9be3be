package be.zalbera.ilabt.jfed.lowlevel;

import javax.inject.Singleton;

/** Holds the user the login has logged in (one per application). */
@Singleton
public class GeniUserProvider {
    /**
     * Volatile so the task thread sees a login set on another thread. Null until login.
     */
    private volatile GeniUser loggedInGeniUser;

    public GeniUser getLoggedInGeniUser() {
        return loggedInGeniUser;
    }

    public boolean isUserLoggedIn() {
        return loggedInGeniUser != null;
    }

    public void setLoggedInGeniUser(GeniUser geniUser) {
        this.loggedInGeniUser = geniUser;
    }
}
