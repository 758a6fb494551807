/*
 * Tracks two remaining-time counters in milliseconds, one per color 0 and 1, and turns them into
 * hours/minutes/seconds triples and padded text. Every mutator checks the readonly flag first,
 * then its own arguments, and only then writes the slot. A color outside 0..1 fails at the array
 * access and is rethrown as IllegalArgumentException. getClockString builds on getClock, and
 * toString builds on getClockString, so the round-up to whole seconds done in getClock shapes all
 * text output.
 */
package it.sytetor.chessboard;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A <b>ChessClock</b> mantiene l'indicazione del tempo rimasto a ciascun
 * avversario per completare la partita e quindi si compone di due campi di tipo
 * <b>long</b>.<br>
 * Il parametro <b>color</b>, presente in quasi tutti i metodi, indica
 * l'avversario a cui si riferisce l'operazione e puo' assumere i valori
 * <b>0</b> e <b>1</b>, uno per ciascun avversario.
 */
public class ChessClock implements Serializable {

    private static final long serialVersionUID = 5688960464192288707L;
    /**
     * Fixed length 2, indexed by color; the setters reject negative input and decTime clamps at
     * zero, so the values stay non-negative.
     */
    private final long[] times;
    /**
     * Package-private, so other classes of this package can switch it; when true every setter
     * throws UnsupportedOperationException while the getters keep working.
     */
    boolean readonly;
    /**
     * Selectors for the format argument of getClockString; any other value makes it throw.
     */
    public static final int FORMAT_HOUR_MINUTE_SECOND = 0;
    public static final int FORMAT_HOUR_MINUTE = 1;
    public static final int FORMAT_MINUTE_SECOND = 2;

    public ChessClock() {

        times = new long[2];
        readonly = false;
        times[0] = 0;
        times[1] = 0;

    }

    /**
     * Copies both times and the readonly flag, so a copy of a read-only clock is read-only too.
     */
    public ChessClock(ChessClock chessClock) {

        times = new long[2];
        readonly = false;
        if (chessClock == null) {
            throw new NullPointerException();
        }
        times[0] = chessClock.times[0];
        times[1] = chessClock.times[1];
        readonly = chessClock.readonly;

    }

    /**
     * Imposta il tempo di riflessione per l'avversario <b>color</b> in
     * <b>millisecond</b>i.
     */
    public void setTime(int color, long time) {

        if (readonly) {
            throw new UnsupportedOperationException("ChessClock in modalita' readonly");
        }

        if (time < 0) {
            throw new IllegalArgumentException("Il parametro time (=" + time + ") non puo' assumere valori negativi.");
        }

        // An index outside 0..1 raises ArrayIndexOutOfBoundsException, which the catch turns into
        // the IllegalArgumentException below; the same pattern recurs in every method taking
        // color.
        try {
            times[color] = time;
        } catch (Exception e) {
            throw new IllegalArgumentException("Il parametro color (=" + color + ") non rappresenta un colore valido. (Valori ammessi [0..1]).");
        }

    }

    /**
     * Restituisce il tempo di riflessione rimasto per l'avversario <b>color</b>
     * in <b>millisecond</b>i.
     */
    public long getTime(int color) {

        try {
            return times[color];
        } catch (Exception e) {
            throw new IllegalArgumentException("Il parametro color (=" + color + ") non rappresenta un colore valido. (Valori ammessi [0..1]).");
        }

    }

    /**
     * Aumenta il tempo di riflessione complessivo per l'avversario
     * <b>color</b> in <b>millisecond</b>i.
     */
    public void incTime(int color, int delta) {

        if (readonly) {
            throw new UnsupportedOperationException("ChessClock in modalita' readonly");
        }

        if (delta < 0) {
            throw new IllegalArgumentException("Il parametro delta (=" + delta + ") non puo' assumere valori negativi.");
        }

        try {
            // The int delta is widened to long before the sum.
            times[color] = times[color] + delta;
        } catch (Exception e) {
            throw new IllegalArgumentException("Il parametro color (=" + color + ") non rappresenta un colore valido. (Valori ammessi [0..1]).");
        }

    }

    /**
     * Riduce il tempo di riflessione complessivo per l'avversario <b>color</b>
     * in <b>millisecond</b>i.
     */
    public void decTime(int color, int delta) {

        if (readonly) {
            throw new UnsupportedOperationException("ChessClock in modalita' readonly");
        }

        if (delta < 0) {
            throw new IllegalArgumentException("Il parametro delta (=" + delta + ") non puo' assumere valori negativi.");
        }

        try {
            times[color] = times[color] - delta;
        } catch (Exception e) {
            throw new IllegalArgumentException("Il parametro color (=" + color + ") non rappresenta un colore valido. (Valori ammessi [0..1]).");
        }

        // The subtraction can go below zero, e.g. 500 - 800 = -300, which is clamped to 0 rather
        // than rejected.
        if (times[color] < 0) {
            times[color] = 0;
        }

    }

    /**
     * Expects {hours, minutes, seconds}; the fields are not capped at 59, so {0, 90, 0} stores the
     * same value as {1, 30, 0}.
     */
    public void setClock(int color, int[] clock) {

        if (readonly) {
            throw new UnsupportedOperationException("ChessClock in modalita' readonly");
        }

        if (clock == null) {
            throw new NullPointerException("Il parametro clock \ufffd null.");
        }

        if (clock.length != 3) {
            throw new IllegalArgumentException("Il parametro clock deve essere un array di lunghezza uguale a 3");
        }

        if (clock[0] < 0) {
            throw new IllegalArgumentException("Il parametro clock[0] (=" + clock[0] + ") non puo' assumere valori negativi.");
        }
        if (clock[1] < 0) {
            throw new IllegalArgumentException("Il parametro clock[1] (=" + clock[1] + ") non puo' assumere valori negativi.");
        }
        if (clock[2] < 0) {
            throw new IllegalArgumentException("Il parametro clock[2] (=" + clock[2] + ") non puo' assumere valori negativi.");
        }

        // The clock array is fully validated before color is checked, so a bad array is reported
        // even when color is also out of range.
        int hours = clock[0], minutes = clock[1], seconds = clock[2];

        try {
            // The long literals force long arithmetic, so large hour counts cannot overflow int;
            // e.g. {1, 30, 0} gives 0 + 1 800 000 + 3 600 000 = 5 400 000 ms.
            times[color] = seconds * 1000L + minutes * (60 * 1000L) + hours * (60 * 60 * 1000L);
        } catch (Exception e) {
            throw new IllegalArgumentException("Il parametro color (=" + color + ") non rappresenta un colore valido. (Valori ammessi [0..1]).");
        }

    }

    public int[] getClock(int color) {

        long millis;

        try {
            millis = times[color];
        } catch (Exception e) {
            throw new IllegalArgumentException("Il parametro color (=" + color + ") non rappresenta un colore valido. (Valori ammessi [0..1]).");
        }

        int s, m, h;
        // Rounds up to whole seconds so that any time left still shows: 1 ms gives 1 s, 1000 ms
        // gives 1 s, 1001 ms gives 2 s, and 0 stays 0.
        s = millis == 0 ? 0 : (int) ((millis - 1) / 1000) + 1;
        // Example: 3 723 001 ms gives s = 3724, then m = 62, s = 4, h = 1, m = 2, returned as {1,
        // 2, 4}.
        m = s / 60;
        s -= m * 60;
        h = m / 60;
        m -= h * 60;

        return new int[]{h, m, s};

    }

    public String getClockString(int color, int format, String sep) {

        int[] clock = getClock(color);

        StringBuilder result = new StringBuilder();

        // The first field shown is unpadded and later ones are padded to two digits; {1, 2, 4}
        // with ":" becomes "1:02:04" in the hour-minute-second format.
        switch (format) {

            case FORMAT_HOUR_MINUTE_SECOND -> {
                result.append(digitToString(clock[0], false)).append(sep);
                result.append(digitToString(clock[1], true)).append(sep);
                result.append(digitToString(clock[2], true));
            }

            case FORMAT_HOUR_MINUTE -> {
                result.append(digitToString(clock[0], false)).append(sep);
                result.append(digitToString(clock[1], true));
            }

            case FORMAT_MINUTE_SECOND -> {
                result.append(digitToString(clock[1], false)).append(sep);
                result.append(digitToString(clock[2], true));
            }

            default -> {
                throw new IllegalArgumentException();
            }

        }

        return result.toString();

    }

    private String digitToString(int digit, boolean doubleDigit) {

        String digitString = Integer.toString(digit);

        // Only one-character strings get a leading zero, so values of 10 and above are left as
        // they are.
        if (doubleDigit && (digitString.length() == 1)) {
            digitString = "0" + digitString;
        }

        return digitString;

    }

    @Override
    public boolean equals(Object obj) {

        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        if (obj instanceof ChessClock chessClock) {

            // Only the times are compared; the readonly flag plays no part in equality.
            return Arrays.equals(times, chessClock.times);

        } else {
            return false;
        }

    }

    @Override
    public int hashCode() {

        // Built from both times, so clocks equal under equals always give the same hash.
        return (String.valueOf(times[0]) + times[1]).hashCode();

    }

    @Override
    public String toString() {

        // Yields both clocks as h:mm:ss separated by a space, color 0 first.
        return getClockString(0, ChessClock.FORMAT_HOUR_MINUTE_SECOND, ":") + " " + getClockString(1, ChessClock.FORMAT_HOUR_MINUTE_SECOND, ":");

    }

}
