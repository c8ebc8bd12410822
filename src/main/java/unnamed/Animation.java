package unnamed;

/**
 * A read-only view of an animation's state. Nothing here starts or stops it.
 */
public interface Animation
{
    public abstract AccuracyCoordinates getFrame();

    public abstract float getProgress();

    public abstract float getSpeed();

    public abstract long getStartTime();

    public abstract boolean isRunning();
}
