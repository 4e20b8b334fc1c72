/*
 * Carries no data; wrapped in WarplyEventBusManager, its type alone signals the event.
 */
package ly.warp.sdk.io.models;

public class VouchersServiceUnavailableEventModel {
}
