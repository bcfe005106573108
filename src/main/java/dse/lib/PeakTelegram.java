/*
 * Value holder for a peak reading: the maximum pixel, the light level used and the pixel array,
 * logged at debug level on construction and formatted by toString.
 */
package dse.lib;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeakTelegram {

  private static final Logger log = LoggerFactory.getLogger(PeakTelegram.class);

  private final int maxPixel;
  private final int lightLevel;
  private final int[] pixels;

  public PeakTelegram(int maxPixel, int lightLevelUsed, int[] pixels) {
    this.maxPixel = maxPixel;
    this.lightLevel = lightLevelUsed;
    // The array is kept as passed, so the caller and getPixels share one array.
    this.pixels = pixels;

    log.debug("PeakTelegram() - Max Pixel: {}, Light Level: {}, Pixels: {}", maxPixel, lightLevelUsed, pixels);
  }

  public int[] getPixels() {
    return pixels;
  }

  public int getLightLevel() {
    return lightLevel;
  }

  public int getMaxPixel() {
    return maxPixel;
  }

  @Override
  public String toString() {
    return String.format("Max Pixel: %d, Light Level: %d, Pixels: %s",
        maxPixel, lightLevel, Arrays.toString(pixels));
  }
}
