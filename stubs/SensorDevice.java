// Stand-in for the ODS / O2DS laser sensor hardware, not the real device: it speaks the serial protocol that
// dse.lib reads and writes, on one end of a socat pseudo-terminal pair.
// Run: java stubs/SensorDevice.java DEVICE_TTY SETTINGS (a Properties file: type, bits, serial, distances,
// maxPixel, lightLevel, pixels)

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Properties;

public class SensorDevice {

  enum Mode { STREAM, PEAK, SILENT }

  private final OutputStream out;
  private final boolean profile;
  private final boolean bits18;
  private final int serial;
  private final int[] distances;
  private final byte[] peakFrame;
  private final int[] words = new int[16];
  private volatile Mode mode = Mode.STREAM;
  private boolean wasPeak;
  private int escape;
  private int command = -1;
  private int program = -1;
  private final byte[] programBuffer = new byte[64];
  private int telegrams;

  SensorDevice(OutputStream out, Properties settings) {
    this.out = out;
    profile = settings.getProperty("type").equals("o2ds");
    bits18 = settings.getProperty("bits").equals("18");
    serial = Integer.parseInt(settings.getProperty("serial"));
    distances = Arrays.stream(settings.getProperty("distances").split(";")).mapToInt(Integer::parseInt).toArray();
    int[] pixels = Arrays.stream(settings.getProperty("pixels").split(";")).mapToInt(Integer::parseInt).toArray();
    int maxPixel = Integer.parseInt(settings.getProperty("maxPixel"));
    int lightLevel = Integer.parseInt(settings.getProperty("lightLevel"));
    peakFrame = new byte[108];
    byte[] head = { 25, 45, 100, 110, (byte) maxPixel, (byte) (maxPixel >> 8), (byte) lightLevel, (byte) (lightLevel >> 8) };
    System.arraycopy(head, 0, peakFrame, 0, head.length);
    for (int i = 0; i < 100; i++) {
      peakFrame[8 + i] = (byte) pixels[i % pixels.length];
    }
  }

  public static void main(String[] args) throws Exception {
    Properties settings = new Properties();
    try (FileInputStream file = new FileInputStream(args[1])) {
      settings.load(file);
    }
    FileInputStream in = new FileInputStream(args[0]);
    SensorDevice device = new SensorDevice(new FileOutputStream(args[0]), settings);
    Thread sender = new Thread(device::send);
    sender.setDaemon(true);
    sender.start();
    System.out.println("ready");
    byte[] buffer = new byte[256];
    int n;
    try {
      while ((n = in.read(buffer)) > 0) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < n; i++) {
          hex.append(String.format("%02X ", buffer[i]));
          device.receive(buffer[i] & 0xFF);
        }
        System.out.println(hex.toString().trim());
      }
    } catch (IOException e) {
      System.out.println("closed: " + e.getMessage());
    }
  }

  /** Sends distance telegrams or peak frames while the mode asks for them. */
  private void send() {
    try {
      while (true) {
        if (mode == Mode.PEAK) {
          stream(Mode.PEAK, peakFrame);
        } else if (profile) {
          for (int i = 0; i < distances.length; i++) {
            stream(Mode.STREAM, telegram(distances[i], i == 0));
          }
        } else {
          stream(Mode.STREAM, telegram(distances[telegrams % distances.length], false));
        }
        Thread.sleep(10);
      }
    } catch (IOException | InterruptedException e) {
      // the port is closed: main reports it
    }
  }

  private byte[] telegram(int d, boolean special) {
    boolean even = telegrams++ % 2 == 0;
    int header = bits18 ? (even ? 0xA8 : 0x54) | (d & 3) : (even ? 0x55 : 0xAA);
    if (special) {
      header = 0xFF;
    }
    return bits18
        ? new byte[] { (byte) header, (byte) (d >> 2), (byte) (d >> 10) }
        : new byte[] { (byte) header, (byte) d, (byte) (d >> 8) };
  }

  private synchronized void stream(Mode when, byte[] bytes) throws IOException {
    if (mode == when) {
      write(bytes);
    }
  }

  private synchronized void write(byte[] bytes) throws IOException {
    out.write(bytes);
    out.flush();
  }

  /** Reads the host's bytes: an escape (17 67 CC 12 or "7BM") silences the device, the byte(s) after it are the command. */
  private void receive(int b) throws IOException {
    if (program >= 0) {
      programBuffer[program++] = (byte) b;
      if (program == programBuffer.length) {
        for (int i = 0; i < words.length; i++) {
          if ((programBuffer[4 * i] & 0xFF) == 0xFF) {
            words[i] = (programBuffer[4 * i + 1] & 0xFF) << 8 | programBuffer[4 * i + 3] & 0xFF;
          }
        }
        program = -1;
        mode = Mode.STREAM;
      }
      return;
    }
    if (command == 0x45) {
      command = -1;
      mode = b == 0xA9 && !wasPeak ? Mode.PEAK : Mode.STREAM;
      return;
    }
    if (command == 0) {
      command = -1;
      switch (b) {
        case 0x4D -> {
          ByteBuffer answer = ByteBuffer.allocate(31);
          for (int i = 0; i < 15; i++) {
            answer.putShort((short) words[i]);
          }
          write(answer.put((byte) 111).array());
          mode = Mode.STREAM;
        }
        case 0x58 -> {
          write(ByteBuffer.allocate(5).put((byte) 111).putInt(serial).array());
          mode = Mode.STREAM;
        }
        case 0x07 -> program = 0;
        case 0x45 -> command = 0x45;
        default -> mode = Mode.STREAM;
      }
      return;
    }
    escape = escape << 8 | b;
    if (escape == 0x1767CC12 || (escape & 0xFFFFFF) == 0x37424D) {
      wasPeak = mode == Mode.PEAK;
      mode = Mode.SILENT;
      command = 0;
      escape = 0;
    }
  }
}
