package ly.warp.sdk.activities;

/** The shops screen under the name used on devices with Google Play services: the same screen. */
public class ShopsActivity extends ShopsHuaweiActivity {
}
