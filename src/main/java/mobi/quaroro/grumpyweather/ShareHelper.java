/*
 * Declares an empty public class with no fields or methods.
 */
package mobi.quaroro.grumpyweather;

public class ShareHelper {

}
