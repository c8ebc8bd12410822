package unnamed;

/**
 * A read-only GPS reading: coordinates, course, speed, time and whether it is a fix.
 */
public interface Animation
{
    public abstract AccuracyCoordinates getCoordinates();

    public abstract float getCourse();

    public abstract float getSpeed();

    public abstract long getTimestamp();

    public abstract boolean isValid();
}
