package org.valdedex.src;

final class MessageInfo {
    public String category;
    public String title;
    public String description;
    public String venue;
    public String dateTime;
    boolean sent = false;

    /**
     * Starts every text field as empty rather than null; sent stays false.
     */
    public MessageInfo() {
        this.category = "";
        this.title = "";
        this.description = "";
        this.venue = "";
        this.dateTime = "";
    }
}
