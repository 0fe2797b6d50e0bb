/*
 * Part of the server stand-in (see StubServer).
 */
package stubserver;

public class RoomTokenService {
    RoomTokenService(StubServer server) {
    }
}
