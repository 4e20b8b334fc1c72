// The server stand-in's campaign inbox and steps endpoints (see PlatformServer). Seed: "campaigns"
// [{session_uuid, opened}]; "steps" (the user's counted steps, 0 when absent).
// Rule: the steps posted are added to the user's total, which is answered.
package platform;

public class WebEndpoints {

    static void install(PlatformServer server) {
        server.route("/campaigns", body -> server.list("campaigns"));
        server.route("/steps", body -> {
            int total = server.state().optInt("steps") + body.getInt("steps");
            server.state().put("steps", total);
            return total;
        });
    }
}
