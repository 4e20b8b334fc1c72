package ly.warp.sdk.activities;

import android.app.Activity;

/**
 * The plain base of the SDK's web screen.
 */
public class WarpBaseActivity extends Activity {
}
