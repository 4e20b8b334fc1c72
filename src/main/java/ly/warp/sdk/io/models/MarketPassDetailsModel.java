/*
 * Reads the market pass JSON: the barcode as text, total_discount as a double that is 0 when
 * absent, and one Supermarket per array entry keeping only its logo. A missing supermarkets array
 * leaves the list empty.
 */
package ly.warp.sdk.io.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The user's market pass: its barcode, the discount it has given, and the supermarkets it is good at.
 */
public class MarketPassDetailsModel {

    private final String barcode;
    private final double totalDiscount;
    private final ArrayList<Supermarket> supermarkets = new ArrayList<>();

    public MarketPassDetailsModel(JSONObject json) {
        barcode = json.optString("barcode");
        totalDiscount = json.optDouble("total_discount", 0);
        JSONArray list = json.optJSONArray("supermarkets");
        for (int i = 0; list != null && i < list.length(); i++) {
            supermarkets.add(new Supermarket(list.optJSONObject(i).optString("logo")));
        }
    }

    public String getBarcode() {
        return barcode;
    }

    public double getTotalDiscount() {
        return totalDiscount;
    }

    /**
     * Returns the model's own list rather than a copy, so a caller's changes show up in it.
     */
    public ArrayList<Supermarket> getSupermarkets() {
        return supermarkets;
    }

    public static class Supermarket {
        private final String logo;

        Supermarket(String logo) {
            this.logo = logo;
        }

        public String getLogo() {
            return logo;
        }
    }
}
