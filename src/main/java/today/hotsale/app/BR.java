/*
 * Holds one int constant, _all, with the value zero.
 */
package today.hotsale.app;

public class BR {
    public static final int _all = 0;
}
