/*
 * Holds a content string that starts empty; the constructor argument is not kept.
 */
package unnamed;

public final class Message
{
    public String content;

    public Message(ChoiceStrip generator)
    {
        content = "";
    }
}
