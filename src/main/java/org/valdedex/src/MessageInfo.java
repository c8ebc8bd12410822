/*
 * Holds five string fields that start empty rather than null, and a sent flag that starts false.
 */
package org.valdedex.src;

final class MessageInfo {
    public String cellId;
    public String lac;
    public String networkCode;
    public String countryCode;
    public String networkType;
    boolean sent = false;

    public MessageInfo() {
        this.cellId = "";
        this.lac = "";
        this.networkCode = "";
        this.countryCode = "";
        this.networkType = "";
    }
}
