package edu.lorvero.sss.tools.gost;

/** How a configuration is classified, from least to most restricted; text is shown to the user. */
enum CfgType {
    /**
     * Keep the constants in rising restriction, as the class comment states.
     */
    STANDARD("Standard"),
    STD_WITH_JUST("Standard, Justification Required"),
    SHARED_RISK("Shared Risk"),
    RSRO("Resident Shared Risk"),
    INVALID("Invalid");

    final String text;

    CfgType(String text) {
        this.text = text;
    }
}
