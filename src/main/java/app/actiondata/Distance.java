package app.actiondata;

/** A distance in a unit, read in kilometres. */
public class Distance {
    public enum DistanceUnit {
        KM(1.0);

        final double kilometres;

        DistanceUnit(double kilometres) {
            this.kilometres = kilometres;
        }
    }

    private final DistanceUnit unit;
    private final double value;

    public Distance(DistanceUnit unit, double value) {
        this.unit = unit;
        this.value = value;
    }

    public double getKilometres() {
        return value * unit.kilometres;
    }
}
