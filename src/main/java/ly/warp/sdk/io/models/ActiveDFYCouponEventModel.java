/*
 * Holds one pressed flag, which stays false until setPressed changes it.
 */
package ly.warp.sdk.io.models;

public class ActiveDFYCouponEventModel {

    private boolean pressed;

    public boolean isPressed() {
        return pressed;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }
}
