package app.ecu;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

// combines two 16-bit values through both functions, wrapping on overflow
public final class ChecksumMerger implements Function2<Short, Short, Short> {
        public final Function1<Short, Short> readFirst;
        public final Function1<Short, Short> readSecond;

        public ChecksumMerger(Function1<Short, Short> readFirst, Function1<Short, Short> readSecond) {
            this.readFirst = readFirst;
            this.readSecond = readSecond;
        }

        @Override
        public final Short invoke(Short state1, Short state2) {
            // Order matters: sum2 uses sum1. If both functions are identity, state1 = 1 and state2
            // = 0xFFFF, then sum1 wraps to 0 and sum2 = 1.
            short sum1 = (short) ((readFirst.invoke(state2) & 65535)
                                  + (readSecond.invoke(state1) & 65535));
            short sum2 = (short) ((readFirst.invoke(state1) & 65535)
                                  + (readSecond.invoke(sum1) & 65535));
            return sum2;
        }
    }
