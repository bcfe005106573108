package dse.lib;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerialProfileSensor extends SerialSensor {

    private static final Logger log = LoggerFactory.getLogger(SerialProfileSensor.class);
    int msb;
    int lsb;
    int idx = 0;
    int state = 0;
    int polarDistance;
    int lastHeader;
    /**
     * Holds one sweep. It is resized to the conversion table length whenever a table is set.
     */
    Coordinate[] sweep = new Coordinate[400];
    private double[] conversionTable = null;

    private void setConversionTable(double[] table)
    {
        this.conversionTable = table;
        sweep = new Coordinate[table.length];
    }

    /**
     * Each entry is an angle in radians; a non-numeric entry throws NumberFormatException.
     */
    private void setConversionTable(String[] strings)
    {
        conversionTable = new double[strings.length];

        for (int i = 0; i < conversionTable.length; i++) {
            conversionTable[i] = Double.parseDouble(strings[i]);
        }
        sweep = new Coordinate[conversionTable.length];

        log.info("setConversionTable() - length: {}, first: {}, last: {}",
            conversionTable.length,
            conversionTable[0],
            conversionTable[conversionTable.length-1]
        );

    }

    private void setConversionTable(ArrayList<Double> doubles)
    {
        conversionTable = new double[doubles.size()];

        for (int i = 0; i < conversionTable.length; i++) {
            conversionTable[i] = doubles.get(i);
        }
        sweep = new Coordinate[conversionTable.length];
    }

    /**
     * Shifts every angle one slot later. Entry 0 is kept and repeated and the last entry is lost,
     * e.g. [a, b, c] becomes [a, a, b].
     */
    public void fixConversionTable() {
        log.debug("fixConversionTable() - table before: ({}) {}", conversionTable.length, conversionTable);
        System.arraycopy(conversionTable, 0, conversionTable, 1, conversionTable.length - 1);
        log.debug("fixConversionTable() - table after: ({}) {}", conversionTable.length, conversionTable);
    }

    @Override
    public void setProperty(String key, String value)
    {
      switch (key) {
        // The value is a semicolon-separated list of radians. It replaces the table and is shifted
        // at once.
        case "conversion" -> {
          String[] strArray = value.split(";");
          setConversionTable(strArray);
          fixConversionTable();
        }
        default -> log.warn("Unknown property key '{}'", key);
      }
    }

    /**
     * Profiles always use the 16-bit telegram handler.
     */
    public SerialProfileSensor()
    {
      setTelegramHandler(new TelegramHandler16Bit());
    }

    /**
     * Same sync as the distance sensor, but each frame adds one point at idx. A special header in
     * state 6 restarts the sweep at point 0.
     */
    protected void process(int value) throws TelegramException {
        switch (state) {
            case 0 -> /* Waiting for 1st telegram header */ {
                idx = lsb = msb = 0;
                if (telegramHandler.isHeader(value)) {
                    state++;
                    lastHeader = value;
                }
            }
            case 1, 2, 4, 5 -> /* Waiting for sep byte */ state++;
            case 3 -> /* Reading sep byte */ {
                // TODO: add Special header here as well
                if (telegramHandler.isHeader(value) && lastHeader != value) {
                    // we have a second header of the same type
                    state = 4;
                    lastHeader = value;
                } else {
                    // reset the states
                    state = 0;
                }
            }
            case 6 -> /* Waiting for new header */ {
                if (telegramHandler.isHeader(value) && lastHeader != value) {
                    // new header is good
                    state = 7;
                } else if (telegramHandler.isSpecial(value) && lastHeader != value) {
                    // new special header is good
                    log.debug("process() - special header detected (idx {})", idx);
                    state = 7;
                    idx = 0; // a special header starts a new sweep
                } else {
                    // unexpected data
                    state = 0;
                    log.warn("process() - unexpected data (6 -> 0)");
                    break;
                }
                // Reached only from the two accepting branches; the reject branch breaks out
                // before this line.
                lastHeader = value; // new header is good
            }
            case 7 -> /* Waiting for very 1st data byte */ {
                lsb = value;
                state = 8;
            }
            case 8 -> /* Waiting for very 2nd data byte */ {
                msb = value;
                state = 6; // Next byte will be either a special or another measurement header

                polarDistance = telegramHandler.decode(lastHeader, lsb, msb);

                // A point is stored only while idx fits and a table is set, but idx keeps counting
                // past the end.
                if (conversionTable != null && sweep.length > idx) {
                    sweep[idx] = convert(polarDistance, conversionTable[idx]);
                }
                idx++;
            }
            default -> {
                log.error("process() - unexpected state ({})", state);
            }
        }
        // if the sweep is full, we are done
        if (sweep != null && idx == sweep.length && state == 6) {
            // send sweep as one measurement, once, when its last point is read
            log.debug("process() - sending full sweep as measurement");
            // Sent only when idx equals the sweep length exactly, so once per sweep. The clone
            // keeps the next sweep from overwriting the published array.
            Measurement measurement = buildMeasurement(sweep.clone());
            onMeasurement(measurement);
        }
    }

    public String getType() {
        return "o2ds";
    }

    /**
     * Converts polar to Cartesian in distance units, e.g. 1000 at 0 rad gives (1000, 0) and at
     * pi/2 about (0, 1000). StrictMath gives identical results on every platform.
     */
    private Coordinate convert(int polarDistance, double radianAngle) {
        double x = (StrictMath.cos(radianAngle) * polarDistance);
        double y = (StrictMath.sin(radianAngle) * polarDistance);
        log.trace("convert() idx={}, x={}, y={}, byte_1={}, byte_2={}, byte_header={}, polar_distance={}, radian_angle={}", idx, x, y, lsb, msb, lastHeader, polarDistance, radianAngle);
        return new Coordinate(x, y);
    }
}
