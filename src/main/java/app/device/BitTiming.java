/*
 * Mutable holder of ten integer bit-timing settings with no validation, all zero until assigned;
 * toString joins them into one line such as "f:clock c:prescaler t1:seg1,seg1Max t2:seg2,seg2Max
 * s:… b:bitStuffing,mode,extra".
 */
package app.device;

public final class BitTiming {
    public int clock;
    public int prescaler;
    public int seg1;
    public int seg1Max;
    public int seg2;
    public int seg2Max;
    public int sampleCount;
    public int bitStuffing;
    public int mode;
    public int extra;

    @Override
    public final String toString() {
        return "f:" + clock + " c:" + prescaler + " t1:" + seg1 + "," + seg1Max + " t2:" + seg2 + "," + seg2Max
                + " s:" + sampleCount + " b:" + bitStuffing + "," + mode + "," + extra;
    }
}
