/*
 * Pairs a permanent value identifier with an integer category and converts the pair to and from
 * the text form id|category.
 */
package com.valvirex.iidcontrolbase.data;

import java.util.Locale;

public class FavoriteSaveData
{
    private PermaValueData perma;
    private int category;

    public FavoriteSaveData(PermaValueData perma, int cat) {
        this.perma = perma;
        this.category = cat;
    }

    /**
     * Text containing a '|' is split into identifier and category, so "abc|3" gives category 3.
     * Text without one is taken whole as the identifier, with category 0. A non-numeric category
     * makes parseInt throw NumberFormatException.
     */
    public FavoriteSaveData(String str) {
        if (str.contains("|")) {
            String[] temp = str.split("\\|");
            this.perma = new PermaValueData(temp[0]);
            this.category = Integer.parseInt(temp[1]);
        } else {
            this.perma = new PermaValueData(str);
            this.category = 0;
        }
    }

    public String string() {
        return String.format(Locale.CANADA, "%s|%d", this.perma.generateBase64ID(), this.category);
    }

    public int getCategory() {
        return this.category;
    }

    public PermaValueData getPerma() {
        return this.perma;
    }

    public boolean hasPerma(PermaValueData perma) {
        return perma.equals(this.perma);
    }

    public void setCategory(int category) {
        this.category = category;
    }
}
