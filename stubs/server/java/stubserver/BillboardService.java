/*
 * Part of the server stand-in (see StubServer).
 */
package stubserver;

public class BillboardService {
    BillboardService(StubServer server) {
    }
}
