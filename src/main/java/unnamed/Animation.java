package unnamed;

/**
 * A read-only view of an animation's state. Nothing here starts or stops it.
 */
public interface Animation
{
    public abstract AccuracyCoordinates getCoordinates();

    public abstract float getCourse();

    public abstract float getSpeed();

    public abstract long getTimestamp();

    public abstract boolean isValid();
}
