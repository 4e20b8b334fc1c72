/*
 * Reads a merchant or shop from JSON into text fields and coordinates. Missing text keys become
 * empty strings, and missing coordinates become 0.0. The preview image is the only field that can
 * change after construction, through setImg_preview. The class is Serializable because Coupon,
 * which is also Serializable, holds one.
 */
package ly.warp.sdk.io.models;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A merchant or one of its shops (a shop's parent is its merchant's uuid).
 */
public class Merchant implements Serializable {

    private final String uuid, parent, adminName, name, title, snippet, telephone, address, website;
    private String imgPreview;
    private final double latitude, longitude;

    public Merchant(JSONObject json) {
        uuid = json.optString("uuid");
        parent = json.optString("parent");
        adminName = json.optString("admin_name");
        imgPreview = json.optString("img_preview");
        name = json.optString("name");
        title = json.optString("title");
        snippet = json.optString("snippet");
        telephone = json.optString("telephone");
        address = json.optString("address");
        website = json.optString("website");
        // A place with no coordinates therefore sits at 0.0, 0.0 and is not marked as missing.
        latitude = json.optDouble("latitude", 0.0);
        longitude = json.optDouble("longitude", 0.0);
    }

    public String getUuid() {
        return uuid;
    }

    public String getParent() {
        return parent;
    }

    public String getAdminName() {
        return adminName;
    }

    public String getImgPreview() {
        return imgPreview;
    }

    public void setImg_preview(String imgPreview) {
        this.imgPreview = imgPreview;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getAddress() {
        return address;
    }

    public String getWebsite() {
        return website;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
