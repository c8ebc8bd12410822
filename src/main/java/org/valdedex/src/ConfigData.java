package org.valdedex.src;

import java.util.Vector;

/**
 * One search listing, as the search reply's parser fills it: string fields, lists and counters.
 */
public final class ConfigData {
    /**
     * Strings start as "" and lists as empty vectors, so readers need no null checks unless null
     * is assigned later. ratingCount, index and total start at 0.
     */
    public String title = "";

    public String url = "";

    public String label = "";

    public String path = "";

    public String text = "";

    public String value = "";

    public String listingId = "";

    public String mode = "";

    public String landmark = "";

    public Vector landlines = new Vector();

    public Vector mobiles = new Vector();

    public String stdCode = "";

    public String suffix = "";

    public String source = "";

    public String target = "";

    public String tag = "";

    public int ratingCount = 0;

    public int index = 0;

    public Vector attributes = new Vector();

    public int total;

    public String houseNumber = "";
    public String street = "";
    public String town = "";
    public String region = "";
    public String postcode = "";
    public String category = "";
    public String phone = "";
    public String email = "";
    public String latitude = "";
    public String longitude = "";
    public String errorMargin = "";
    public String query = "";
    public int stars = 0;

}
