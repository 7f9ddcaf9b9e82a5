/*
 * Provides a static parity check for int values.
 */
package quabedor.flippad.function;

public class Maths {
	public static boolean isEven(int value){
		// Odd negatives give remainder -1, so only zero means even.
		return (value % 2 == 0);
	}
}
