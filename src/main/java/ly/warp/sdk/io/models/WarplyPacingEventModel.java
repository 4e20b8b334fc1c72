/*
 * One flag, visible, false until set, read through WarplyEventBusManager.getPacing.
 */
package ly.warp.sdk.io.models;

public class WarplyPacingEventModel {

    private boolean visible;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
