/*
 * Reports exceptions and errors by printing their stack traces to standard error.
 */
package smx.tracker;

public class PrintException {
    static public void print(Exception e) {
        e.printStackTrace();
    }
    
    static public void print(Error e) {
        e.printStackTrace();
    }
}
