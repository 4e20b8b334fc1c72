/*
 * Holds one activated flag, which stays false until setActivated changes it.
 */
package ly.warp.sdk.io.models;

public class HealthEventModel {

    private boolean activated;

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }
}
