/*
 * Holds no fields, so an instance carries nothing but its type.
 */
package ly.warp.sdk.io.models;

public class QuestionnaireEventModel {
}
