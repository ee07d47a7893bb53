/*
 * Folds two UnsignedShort states into one in two chained steps. The first step adds readFirst of
 * the second state to readSecond of the first state. The second step adds readFirst of the first
 * state to readSecond of that intermediate sum, so swapping the arguments changes the result.
 */
package app.ecu;

import callbacks.UnaryFunction;
import functions.BinaryFunction;
import numbers.UnsignedShort;

// combines two 16-bit values through both functions, wrapping on overflow
public final class ChecksumMerger implements BinaryFunction {
        public final UnaryFunction readFirst;
        public final UnaryFunction readSecond;

        public ChecksumMerger(UnaryFunction readFirst, UnaryFunction readSecond) {
            this.readFirst = readFirst;
            this.readSecond = readSecond;
        }

        @Override
        public final Object apply(Object state1In, Object state2In) {
            UnsignedShort state1 = (UnsignedShort) state1In;
            UnsignedShort state2 = (UnsignedShort) state2In;
            // Each addend is masked to 16 bits before adding, and the total is cast back to short,
            // so 65535 + 2 yields 1.
            short sum1 = (short) ((((UnsignedShort) readFirst.apply(state2)).value & 65535)
                                  + (((UnsignedShort) readSecond.apply(state1)).value & 65535));
            short sum2 = (short) ((((UnsignedShort) readFirst.apply(state1)).value & 65535)
                                  + (((UnsignedShort) readSecond.apply(new UnsignedShort(sum1))).value & 65535));
            return new UnsignedShort(sum2);
        }
    }
