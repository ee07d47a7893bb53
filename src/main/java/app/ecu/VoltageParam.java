/*
 * Converts and formats a parameter whose raw value carries a voltage in bits 8 to 15 and a
 * percentage in the low byte.
 */
package app.ecu;

public final class VoltageParam extends ParameterDescriptor {
    @Override
    public final double toPhysical(int raw) {
        // The low byte is read unsigned: 128 gives 0, 0 gives -100, and 192 gives 192 * 100 / 128
        // - 100 = 50.
        return ((byte) raw & 0xff) * 100.0 / 128.0 - 100.0;
    }

    public VoltageParam(String name, int id) {
        super(id, 2, name, 0.0d, 0.0d, 0.0d, 248);
    }

    @Override
    public final String formatValue(int raw) {
        // A high byte of 140 gives 140 / 200 * 10 = 7, which is rounded and divided by ten to
        // print "0.7v".
        double volts = ((byte) (raw >> 8) & 0xff) / 200.0 * 10;
        int percent = Integer.MIN_VALUE;
        String voltsText = (volts > 2.147483647E09 ? Integer.MAX_VALUE
                : volts < -2.147483648E09 ? Integer.MIN_VALUE : (int) Math.round(volts)) / 10.0 + "v";
        byte lowByte = (byte) raw;
        // 0xFF in the low byte means there is no percentage to show
        if (!(lowByte == -1)) {
            // Same scale as toPhysical, so a low byte of 192 with that high byte prints "0.7v
            // 50%".
            double physical = (lowByte & 0xff) * 100.0 / 128.0 - 100.0;
            if (physical > 2.147483647E09) {
                percent = Integer.MAX_VALUE;
            } else if (!(physical < -2.147483648E09)) {
                percent = (int) Math.round(physical);
            }
            return voltsText + "  " + percent + "%";
        }
        return voltsText;
    }
}
