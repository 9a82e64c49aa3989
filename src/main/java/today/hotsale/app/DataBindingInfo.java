/*
 * Declares an empty public class that holds no fields or methods.
 */
package today.hotsale.app;

public class DataBindingInfo {}
