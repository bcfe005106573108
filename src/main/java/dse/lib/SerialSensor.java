/*
 * Talks to a sensor over a serial port through jSerialComm. Static helpers list the ports.
 * openPort and closePort manage the one comPort field. start and stop run a SerialReader on its
 * own thread and set or clear the isProcessing flag while it runs. The request methods
 * getSerialNumber, query, update, peak and sendAscii each check isProcessing and refuse to run
 * while it is true, so continuous reading must be stopped before any of them is called. Each one
 * writes fixed command bytes, pauses and, where a reply is expected, reads it on the calling
 * thread.
 */
package dse.lib;

import com.fazecast.jSerialComm.SerialPort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SerialSensor extends Sensor {
    private static final Logger log = LoggerFactory.getLogger(SerialSensor.class);
    private static final byte[] SENSOR_INTERROGATE_CMD = { 0x17, 0x67, (byte) 0xcc, 0x12 };
    private static final byte[] SENSOR_END_CMD = { 0x4D };
    private static final byte[] SENSOR_PROGRAM_CMD = { 0x17, 0x67, (byte) 0xcc, 0x12, 7 };
    private static final byte[] SENSOR_PEAK_CMD = { 0x17, 0x67, (byte) 0xcc, 0x12, 0x45, (byte) 0xA9 };
    private static final byte[] SENSOR_SERIAL_CMD = { 0x37, 0x42, 0x4D };
    private static final byte[] SENSOR_SERIAL_CMD_END = { 0x58 };
    /**
     * Byte values that peak() accepts as headers. Four header bytes, each different from the one
     * before it, must arrive before the data fields are read.
     */
    private static final List<Integer> peakHeaders = Arrays.asList(25, 45, 100, 110);
    private Thread readerThread;
    private SerialReader serialReader;
    /**
     * Null until openPort is first called. Each openPort call that is not skipped replaces it with
     * a new port object, and the request methods use whichever one is current.
     */
    protected SerialPort comPort;

    @Override
    protected abstract void process(int received) throws TelegramException;

    @Override
    public abstract String getType();

    public SerialPort getComPort() {
        return comPort;
    }


    public static void printSerialPorts() {
        SerialPort[] serialPorts = SerialPort.getCommPorts();
        for (SerialPort port : serialPorts) {
            System.out.println("Serial port: " + port.getSystemPortName() + " (" + port.getDescriptivePortName() + ")");
        }
    }

    /**
     * The loop body returns on its first pass, so this gives the system name of the first port the
     * library reports, or null when none are found.
     */
    public static String getFirstSerialPort() {
        SerialPort[] serialPorts = SerialPort.getCommPorts();
        for (SerialPort port : serialPorts) {
            return port.getSystemPortName();
        }

        return null;
    }

    /**
     * Collects each port's system path rather than its short name, in the order the library
     * reports them.
     */
    public static List<String> getSerialPorts() {
        SerialPort[] serialPorts = SerialPort.getCommPorts();
        List<String> serialPortNames = new ArrayList<>(serialPorts.length);
        for (SerialPort port : serialPorts) {
            serialPortNames.add(port.getSystemPortPath());
        }

        return serialPortNames;
    }

    public boolean openPort(final String portName, final int baudRate) {
        if (comPort != null && comPort.isOpen()) {
            // portName is resolved through getCommPort before the paths are compared. The early
            // return happens only when the port is open and both the path and the baud rate match.
            if (comPort.getSystemPortPath().equals(SerialPort.getCommPort(portName).getSystemPortPath()) && comPort.getBaudRate() == baudRate) {
                log.warn("openPort() - skipping as port name and baud rate is the same");
                return true;
            }
        }

        comPort = SerialPort.getCommPort(portName);
        comPort.setBaudRate(baudRate);
        // Two stop bits are set on every newly chosen port before it is opened.
        comPort.setNumStopBits(2);

        return comPort.openPort();
    }

    public void closePort() {
        if (comPort != null && comPort.isOpen()) {
            comPort.removeDataListener();
            comPort.closePort();
        }
    }


    /**
     * Start the interrogate process with asynchronously reading data from the sensor.
     */
    @Override
    public void start() {
        if (comPort != null && comPort.isOpen()) {
            // A new SerialReader is built on every start, and its start() is called before the
            // thread runs it. isProcessing is set only after the thread has been launched.
            serialReader = new SerialReader(this);
            serialReader.start();
            readerThread = new Thread(serialReader);
            readerThread.start();
            isProcessing.set(true);
        }
    }

    @Override
    public void stop() {
        if (comPort != null && comPort.isOpen()) {
            serialReader.stop();
            try {
                // join waits for the reader thread to finish after serialReader.stop(). The
                // finally block clears isProcessing even if the wait is interrupted.
                readerThread.join();
            } catch (InterruptedException e) {
                System.err.println(e.getMessage());
            } finally {
                isProcessing.set(false);
            }
        }
    }

    /**
     * Get serial number from sensor
     */
    public SerialTelegram getSerialNumber() throws SensorException {
        if (isProcessing.get()) {
            throw new SensorException("Not allowed while sensor is processing.");
        }

        SerialTelegram telegram = null;
        // Holds one status byte followed by four serial bytes. Only the last four are passed to
        // SerialTelegram, which requires exactly that size.
        byte[] readBuffer = new byte[5];

        try {
            comPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 100, 0);
            comPort.flushIOBuffers();
            comPort.writeBytes(SENSOR_SERIAL_CMD, SENSOR_SERIAL_CMD.length);
            Thread.sleep(250);
            // Flushing after the pause throws away whatever arrived in answer to
            // SENSOR_SERIAL_CMD, so only the reply to SENSOR_SERIAL_CMD_END is read.
            comPort.flushIOBuffers();
            comPort.writeBytes(SENSOR_SERIAL_CMD_END, SENSOR_SERIAL_CMD_END.length);
            // This is a blocking read with a 100 ms timeout. If no reply arrives, readBuffer[0]
            // keeps its initial zero, so the status test fails and null is returned.
            comPort.readBytes(readBuffer, readBuffer.length);
            if (readBuffer[0] == 111) {  // 111=OK
                telegram = new SerialTelegram(Arrays.copyOfRange(readBuffer, 1, readBuffer.length));
            }
        } catch (IllegalArgumentException | InterruptedException e) {
            log.error(e.getMessage());
        }
        log.info("getSerialNumber() returning {}", telegram);
        return telegram;
    }

    /**
     * Query the sensor to return the current set configuration
     */
    public SelectTelegram query() throws SensorException {
        if (isProcessing.get()) {
            throw new SensorException("Not allowed while sensor is processing.");
        }

        SelectTelegram telegram = null;
        // Thirty configuration bytes are read first. The single byte that follows must be 111
        // before a SelectTelegram is built from those thirty bytes.
        byte[] readBuffer = new byte[30];
        byte[] checkBuffer = new byte[1];

        try {
            comPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 100, 0);
            comPort.flushIOBuffers();
            comPort.writeBytes(SENSOR_INTERROGATE_CMD, SENSOR_INTERROGATE_CMD.length);
            Thread.sleep(250);
            comPort.flushIOBuffers();
            comPort.writeBytes(SENSOR_END_CMD, SENSOR_END_CMD.length);
            comPort.readBytes(readBuffer, readBuffer.length);
            comPort.readBytes(checkBuffer, checkBuffer.length);
            Thread.sleep(100);
            log.debug("query() - check buffer: {}", checkBuffer);

            if (checkBuffer[0] == 111) {  // 111=OK
                telegram = new SelectTelegram(readBuffer);
            }
        } catch (InterruptedException | IllegalArgumentException e) {
            log.error(e.getMessage());
        }

        log.info("query() returning {}", telegram);
        return telegram;
    }

    /**
     * Update the sensor with provided configuration.
     */
    public void update(final SelectTelegram telegram) throws SensorException {
        log.info("update() called with {}", telegram);
        if (isProcessing.get()) {
            throw new SensorException("Not allowed while sensor is processing.");
        }

        // No reply is read here. The telegram's bytes are written after SENSOR_PROGRAM_CMD with 15
        // ms pauses and a flush in between, and the method returns after a further 100 ms pause.
        byte[] writeBuffer = telegram.getBytes();
        try {
            comPort.setComPortTimeouts(SerialPort.TIMEOUT_WRITE_BLOCKING, 100, 100);
            comPort.flushIOBuffers();
            Thread.sleep(15);
            comPort.writeBytes(SENSOR_PROGRAM_CMD, SENSOR_PROGRAM_CMD.length);
            Thread.sleep(15);
            comPort.flushIOBuffers();
            comPort.writeBytes(writeBuffer, writeBuffer.length);
            Thread.sleep(100);
        } catch (InterruptedException e) {
            log.error(e.getMessage());
        }
    }

    /**
     * Query the sensor for the highest pixel levels and the current set light level.
     */
    public PeakTelegram peak() throws SensorException {
        if (comPort == null) {
            throw new SensorException("Comport not available.");
        }
        if (isProcessing.get()) {
            throw new SensorException("Not allowed while sensor is processing");
        }

        AtomicBoolean running = new AtomicBoolean(true);
        int maxLsb = 0;
        int maxMsb = 0;
        int lightLsb = 0;
        int lightMsb = 0;
        int state = 0;
        int lastHeader = 0;
        int counter = 0;
        int pixelCount = 0;
        final int PIXEL_BUFFER_SIZE = 100;
        // Caps the number of loop passes, including passes whose read timed out. Once counter
        // exceeds 1000 the current pass still runs and then the loop ends, leaving telegram null
        // unless state 9 was reached.
        final int STOP_AT = 1000;
        int[] pixels = new int[PIXEL_BUFFER_SIZE];
        PeakTelegram telegram = null;

        log.info("peak() - read top 100 values from CCD");

        comPort.writeBytes(SENSOR_PEAK_CMD, SENSOR_PEAK_CMD.length);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            log.error(e.getMessage());
        }
        // Flushing after the command and the pause discards bytes already buffered, so parsing
        // starts on newer input.
        comPort.flushIOBuffers();
        byte[] tempBuffer = new byte[1];

        comPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 100);
        while (running.get()) {
            // TODO Improve stop criteria
            if (counter++ > STOP_AT) {
                running.set(false);
            }

            // A semi-blocking read returns fewer bytes than asked for after 100 ms without data.
            // Such a pass only advances counter.
            if (comPort.readBytes(tempBuffer, tempBuffer.length) < tempBuffer.length) {
                continue;
            }

            int i = Byte.toUnsignedInt(tempBuffer[0]);
            // states 0-3: four distinct headers, 4-7: max pixel and light level, 8: pixel values
            switch (state) {
                case 0:
                case 1:
                case 2:
                case 3:
                    // Only the immediately previous header is compared. For example, 25, 25, 45
                    // moves the state from 0 to 1 and then to 2, with the second 25 ignored, while
                    // 25, 45, 25, 45 also reaches state 4.
                    if (peakHeaders.contains(i) && i != lastHeader) {
                        state++;
                        lastHeader = i;
                    }
                    break;
                case 4:
                    maxLsb = i;
                    state++;
                    break;
                case 5:
                    maxMsb = i;
                    state++;
                    log.debug("MaxPixelNr LSB: {}, MaxPixelNr MSB: {}", maxLsb, maxMsb);
                    break;
                case 6:
                    // LightLevelUsed LSB
                    lightLsb = i;
                    state++;
                    break;
                case 7:
                    // LightLevelUsed MSB
                    lightMsb = i;
                    state++;
                    log.debug("LightLevelUsed LSB: {}, LightLevelUsed MSB: {}", lightLsb, lightMsb);
                    break;
                case 8:
                    // The check runs before the byte is stored. So when pixelCount is 99 the state
                    // moves to 9 and pixels[99] is still filled, giving exactly 100 values.
                    if (pixelCount >= PIXEL_BUFFER_SIZE - 1) {
                        state++;
                    }
                    pixels[pixelCount++] = i;
                    break;
                case 9:
                    // State 9 is acted on only after one more byte is read, and that byte is
                    // discarded. Each pair combines as LSB + 256 * MSB; for example, 0x10 and 0x02
                    // give 528.
                    telegram = new PeakTelegram(maxLsb + maxMsb * 256, lightLsb + lightMsb * 256, pixels);
                    running.set(false);
                    break;
                default:
                    running.set(false);
                    break;
            }
        }

        // The same peak command is written again after reading, followed by the same pause and
        // flush, whether or not a telegram was built.
        comPort.writeBytes(SENSOR_PEAK_CMD, SENSOR_PEAK_CMD.length);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            log.error(e.getMessage());
        }
        comPort.flushIOBuffers();

        return telegram;
    }

    /**
     * Send ASCII Command to the sensor
     * @param ascii The ASCII command
     * @throws SensorException if the port is not available or the sensor is processing
     */
    public void sendAscii(final String ascii) throws SensorException {
        if (comPort == null) {
            throw new SensorException("Comport not available.");
        }

        log.info("sendAscii() called with: {}", ascii);
        if (isProcessing.get()) {
            throw new SensorException("Not allowed while sensor is processing.");
        }

        // getBytes() uses the platform default charset. No reply is read, and the call returns
        // after a 500 ms pause.
        byte[] writeBuffer = ascii.getBytes();
        try {
            comPort.setComPortTimeouts(SerialPort.TIMEOUT_WRITE_BLOCKING, 100, 100);
            comPort.flushIOBuffers();
            Thread.sleep(15);
            comPort.writeBytes(writeBuffer, writeBuffer.length);
            Thread.sleep(500);
        } catch (InterruptedException e) {
            log.error(e.getMessage());
        }
    }
}
