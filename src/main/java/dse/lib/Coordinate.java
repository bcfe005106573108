/*
 * Immutable, serializable pair of x and y doubles, one point of a profile.
 */
package dse.lib;

import java.io.Serializable;

public record Coordinate(double x, double y) implements Serializable {
}
