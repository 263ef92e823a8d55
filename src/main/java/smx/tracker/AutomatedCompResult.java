/*
 * Integer result codes with no state: 1 means PASS, and 2 through 6 each name a distinct failure
 * outcome.
 */
package smx.tracker;

public class AutomatedCompResult {

    public static final int PASS = 1;

    public static final int LEARN_TARGETS_PROCEDURE_NOT_RUN = 2;

    public static final int FAILED_TO_FIND_TARGET_1 = 3;

    public static final int FAILED_TO_FIND_TARGET_2 = 4;

    public static final int NO_TARGET_AT_HOME = 5;

    public static final int OUT_OF_SPEC = 6;
}
