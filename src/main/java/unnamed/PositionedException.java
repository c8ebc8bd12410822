/*
 * Builds its message from the given text followed by the XML parser's position description, and
 * keeps a nested throwable. printStackTrace prints the message and then the nested trace.
 */
package unnamed;

/**
 * An exception whose message includes a source position and which
 * can print a nested exception.
 */
public final class PositionedException extends java.lang.Exception
{
    private Throwable cause = null;

    public PositionedException(String message, 
            org.xmlpull.v1.XmlPullParser position, Throwable cause)
    {
        // Each part that is present ends with a space, and a null message with a null parser gives
        // an empty message.
        super((message == null ? "" : message + " ") + (position == null ? "" : "(position:" + position.getPositionDescription() + ") ") + "");
        this.cause = cause;
    }

    public final void printStackTrace()
    {
        if(cause == null)
            super.printStackTrace();
        else
            synchronized(System.err)
            {
                System.err.println(super.getMessage() + 
                    "; nested exception is:");
                cause.printStackTrace();
            }
    }
}
